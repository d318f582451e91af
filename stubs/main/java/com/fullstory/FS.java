// Stand-in for the FullStory analytics SDK (com.fullstory.FS), which is not served: only the members
// the app calls. Logs go to android.util.Log; the instrumentation hooks hand back what they get.
package com.fullstory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import java.net.URLConnection;
import okhttp3.OkHttpClient;

public final class FS {
    private FS() {}

    public static void log_d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log_i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void log_e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void okhttp_addInterceptors(OkHttpClient.Builder builder) {
        // no recording interceptors here: the builder stays as it is
    }

    public static URLConnection urlconnection_wrapInstance(URLConnection connection) {
        return connection;
    }

    public static Drawable Resources_getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static Drawable Resources_getDrawable(Resources resources, int id) {
        return resources.getDrawable(id, null);
    }
}
