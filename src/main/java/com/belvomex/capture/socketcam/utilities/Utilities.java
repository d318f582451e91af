/*
 * Static helpers that read and write string values through CaptureSharedPreferences, opening a
 * fresh wrapper over the same preferences file on each call. The token and the provider id persist
 * across calls, and the provider id is generated once and then reused.
 */
package com.belvomex.capture.socketcam.utilities;

import android.content.Context;

import java.util.UUID;

public class Utilities {
    public static String getSdkVersion(Context context) {
        return "1.8.57";
    }

    public static String getSdkToken(Context context) {
        CaptureSharedPreferences captureSharedPreferences = new CaptureSharedPreferences(context);
        return captureSharedPreferences.get("Token", "");
    }

    public static void setSdkToken(Context context, String sdkToken) {
        CaptureSharedPreferences captureSharedPreferences = new CaptureSharedPreferences(context);
        captureSharedPreferences.set("Token", sdkToken);
    }

    public static String getDeviceProviderId(Context context) {
        CaptureSharedPreferences captureSharedPreferences = new CaptureSharedPreferences(context);
        // An empty string is both the default for a missing key and the marker that no id has been
        // generated yet; set writes with commit, so the next call reads back the same UUID.
        String deviceProviderId = captureSharedPreferences.get("provider", "");

        //if not already generated then Generate the UUID and store it on shared preference for future use.
        if (deviceProviderId.isEmpty()) {
            deviceProviderId = UUID.randomUUID().toString();
            captureSharedPreferences.set("provider", deviceProviderId);
        }
        return deviceProviderId;
    }

}
