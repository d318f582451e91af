// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.uimanager;

/** A native view that JS can render; no package of this app makes one. */
public abstract class ViewManager<T, C> {
    public abstract String getName();
}
