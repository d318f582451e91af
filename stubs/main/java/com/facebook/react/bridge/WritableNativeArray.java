// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A plain Java list here (no native peer). */
public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    public WritableNativeArray() {}

    @Override public String getString(int index) { return (String) get(index); }

    @Override public void pushString(String value) { add(value); }
    @Override public void pushMap(ReadableMap map) { add(map); }
}
