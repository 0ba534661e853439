// Stand-in for React Native's Arguments: makes the writable arrays and maps a bridge module fills.
package com.facebook.react.bridge;

public class Arguments {
    /**
     * React Native's Arguments return native-backed WritableNativeArray and WritableNativeMap
     * objects; these return the Java-only types.
     */
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
