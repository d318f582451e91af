// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);
}
