// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.runtime;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.ReactApplicationContext;

/** The React context the host makes; it knows its host (read by reflection in the app). */
public class BridgelessReactContext extends ReactApplicationContext {
    private final ReactHost mReactHost;

    BridgelessReactContext(Context context, ReactHost host) {
        super(context);
        mReactHost = host;
    }
}
