// Stand-in for the Play Store's SplitInstallHelper (needs the Play Store app): a split's native
// libraries are in this build already, so they load through the system loader.
package com.google.android.play.core.splitinstall;

import android.content.Context;

public final class SplitInstallHelper {
    private SplitInstallHelper() {}

    public static void loadLibrary(Context context, String libName) {
        System.loadLibrary(libName);
    }
}
