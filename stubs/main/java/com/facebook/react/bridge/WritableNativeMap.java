// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** A plain Java map here (no native peer); numbers keep the type they were put with. */
public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
    public WritableNativeMap() {}

    @Override public boolean hasKey(String name) { return containsKey(name); }
    @Override public String getString(String name) { return (String) get(name); }
    @Override public int getInt(String name) { return ((Number) get(name)).intValue(); }

    @Override public void putBoolean(String key, boolean value) { put(key, value); }
    @Override public void putDouble(String key, double value) { put(key, value); }
    @Override public void putInt(String key, int value) { put(key, value); }
    @Override public void putString(String key, String value) { put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { put(key, value); }
}
