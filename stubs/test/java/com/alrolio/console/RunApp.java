// Stand-in for the JS side (see Console): the program that README's start command runs.
package com.alrolio.console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * mvn -q test-compile exec:exec@run-app -Dapp.args='<launch intent JSON>'
 * The argument travels as a system property: JsConsole runs in Robolectric's sandbox class loader.
 */
public final class RunApp {
    private RunApp() {}

    public static void main(String[] args) {
        System.setProperty("app.args", String.join(" ", args));
        Result r = new JUnitCore().run(JsConsole.class);
        for (Failure f : r.getFailures()) {
            System.err.println("FAILED: " + f.getTestHeader());
            f.getException().printStackTrace();
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
