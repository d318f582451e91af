// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /** Nested maps and lists become native maps and arrays, as the bridge would pass them. */
    public static WritableNativeMap makeNativeMap(Map<String, Object> map) {
        WritableNativeMap result = new WritableNativeMap();
        if (map != null) {
            for (Map.Entry<String, Object> e : map.entrySet()) result.put(e.getKey(), makeNative(e.getValue()));
        }
        return result;
    }

    public static WritableNativeArray makeNativeArray(List<?> list) {
        WritableNativeArray result = new WritableNativeArray();
        if (list != null) {
            for (Object value : list) result.add(makeNative(value));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object makeNative(Object value) {
        if (value instanceof WritableNativeMap || value instanceof WritableNativeArray) return value;
        if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
        if (value instanceof List) return makeNativeArray((List<?>) value);
        return value;
    }
}
