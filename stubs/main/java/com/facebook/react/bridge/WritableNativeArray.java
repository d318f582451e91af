// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A plain Java list here (no native peer). */
public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    public WritableNativeArray() {}

    @Override public boolean isNull(int index) { return get(index) == null; }
    @Override public String getString(int index) { return (String) get(index); }
    @Override public int getInt(int index) { return ((Number) get(index)).intValue(); }
    @Override public double getDouble(int index) { return ((Number) get(index)).doubleValue(); }
    @Override public boolean getBoolean(int index) { return (Boolean) get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) get(index); }
    @Override public ReadableArray getArray(int index) { return (ReadableArray) get(index); }
    @Override public ArrayList<Object> toArrayList() { return new ArrayList<>(this); }

    @Override public void pushNull() { add(null); }
    @Override public void pushBoolean(boolean value) { add(value); }
    @Override public void pushDouble(double value) { add(value); }
    @Override public void pushInt(int value) { add(value); }
    @Override public void pushString(String value) { add(value); }
    @Override public void pushArray(ReadableArray array) { add(array); }
    @Override public void pushMap(ReadableMap map) { add(map); }
}
