// Stand-in for React Native's ReadableArray: an array handed between Java and JavaScript.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    /**
     * React Native's ReadableArray also declares size, indexed getters and getType.
     */
    ArrayList<Object> toArrayList();
}
