// Stand-in for React Native's WritableArray: the pushes that the bridge helpers call.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    /**
     * React Native's WritableArray also declares pushNull.
     */
    void pushString(String value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushBoolean(boolean value);

    void pushMap(ReadableMap value);

    void pushArray(ReadableArray value);
}
