// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.common.build;

/** The console is a debug run. */
public final class ReactBuildConfig {
    public static final boolean DEBUG = true;
    public static final boolean IS_INTERNAL_BUILD = false;

    private ReactBuildConfig() {}
}
