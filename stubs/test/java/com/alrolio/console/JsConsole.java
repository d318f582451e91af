// Stand-in for the JS side (see Console): runs the app under Robolectric as a program, reading
// commands from standard input. Not a *Test class: RunApp drives it through JUnitCore.
package com.alrolio.console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceContentResolver.class)
public class JsConsole {
    @Test
    public void run() throws Exception {
        String launchIntent = System.getProperty("app.args", "").trim();
        Console console = new Console(line -> {
            System.out.println(line);
            System.out.flush();
        });
        console.launch(launchIntent.isEmpty() ? null : launchIntent);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && console.run(line); ) { }
    }
}
