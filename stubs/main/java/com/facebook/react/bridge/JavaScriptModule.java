// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.bridge;

/** A JS-side module that native code calls through ReactContext.getJSModule. */
public interface JavaScriptModule {}
