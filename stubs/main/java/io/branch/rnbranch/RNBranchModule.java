// Stand-in for the deep-link service's React module (not served): records the session it is asked
// to start and prints it.
package io.branch.rnbranch;

import android.app.Activity;
import android.net.Uri;
import com.facebook.react.runtime.JsSide;

public class RNBranchModule {
    private static Uri lastSessionUri;

    public static void initSession(Uri uri, Activity activity) {
        lastSessionUri = uri;
        JsSide.print("branch initSession " + uri);
    }
}
