// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.bridge;

import android.content.Context;

/** Where a JS bundle comes from; no JS engine runs here, so loading it is recorded by the host. */
public class JSBundleLoader {
    private final String mSourceUrl;

    private JSBundleLoader(String sourceUrl) {
        mSourceUrl = sourceUrl;
    }

    public static JSBundleLoader createFileLoader(String fileName, String assetUrl, boolean loadSynchronously) {
        return new JSBundleLoader(assetUrl);
    }

    public static JSBundleLoader createAssetLoader(Context context, String assetUrl, boolean loadSynchronously) {
        return new JSBundleLoader(assetUrl);
    }

    public String getSourceUrl() {
        return mSourceUrl;
    }
}
