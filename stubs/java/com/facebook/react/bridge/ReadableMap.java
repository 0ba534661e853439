// Stand-in for React Native's ReadableMap: the getters that the bridge helpers call.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    /**
     * React Native's ReadableMap also declares isNull, getType, getMap and getArray.
     */
    boolean hasKey(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    HashMap<String, Object> toHashMap();
}
