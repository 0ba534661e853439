// Stand-in for React Native's SimpleViewManager: the base of a view manager that the host asks for views.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Called by the host when JavaScript mounts a view of this manager's name. */
    public T createView(ThemedReactContext reactContext) {
        // Only creates the view; React Native's ViewManager also applies the initial props and
        // state.
        return createViewInstance(reactContext);
    }
}
