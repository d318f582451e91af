// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.runtime;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.internal.turbomodule.core.TurboModuleManager;
import java.util.List;

/** One running React instance: its context and the modules the packages made. */
final class ReactInstance {
    private final BridgelessReactContext mContext;
    private final TurboModuleManager mTurboModuleManager;

    ReactInstance(BridgelessReactContext context, List<ReactPackage> packages) {
        mContext = context;
        mTurboModuleManager = new TurboModuleManager(new ReactPackageTurboModuleManagerDelegate(context, packages));
    }

    BridgelessReactContext getContext() {
        return mContext;
    }

    NativeModule getModule(String name) {
        return mTurboModuleManager.getModule(name);
    }

    void destroy() {
        mTurboModuleManager.invalidate();
    }
}
