// Stand-in for the Play Store's SplitCompat (needs the Play Store app): a split's code and resources
// are in this build already, so installing them always succeeds.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public final class SplitCompat {
    private SplitCompat() {}

    public static boolean install(Context context) {
        return true;
    }

    public static boolean installActivity(Context context) {
        return true;
    }
}
