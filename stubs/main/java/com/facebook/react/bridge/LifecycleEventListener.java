// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
