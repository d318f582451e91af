// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.bridge;

import com.facebook.react.runtime.JsSide;
import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
    /** Emits a module's own events to JS: invoke(eventName[, payload]). */
    protected Callback mEventEmitterCallback = args -> JsSide.emit((String) args[0], args.length > 1 ? args[1] : null);

    private final ReactApplicationContext mReactApplicationContext;

    public BaseJavaModule() {
        this(null);
    }

    public BaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    public Map<String, Object> getConstants() {
        return null;
    }

    @Override
    public void initialize() {}

    @Override
    public void invalidate() {
        onCatalystInstanceDestroy();
    }

    /** The older name of invalidate. */
    public void onCatalystInstanceDestroy() {}

    public final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }
}
