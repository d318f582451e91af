// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react

/** An Application that owns the React host; the navigation activity hands its lifecycle to it. */
interface ReactApplication {
    val reactHost: ReactHost?
}
