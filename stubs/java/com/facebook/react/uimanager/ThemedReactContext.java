// Stand-in for React Native's ThemedReactContext: the context that view managers create their views in.
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * React Native's ThemedReactContext extends ReactContext; this one is a plain ContextWrapper.
 */
public class ThemedReactContext extends ContextWrapper {
    public ThemedReactContext(Context base) {
        super(base);
    }
}
