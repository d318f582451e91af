// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.turbomodule.core.interfaces;

/** Marks a module of the new architecture. */
public interface TurboModule {}
