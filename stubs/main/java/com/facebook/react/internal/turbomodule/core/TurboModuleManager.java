// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.internal.turbomodule.core;

import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.NativeModule;
import java.util.HashMap;
import java.util.Map;

/** Finds modules by name: the cache of holders first, then the delegate's providers. */
public class TurboModuleManager {
    private final Map<String, ModuleHolder> mModuleHolders = new HashMap<>();
    private final ReactPackageTurboModuleManagerDelegate mDelegate;

    public TurboModuleManager(ReactPackageTurboModuleManagerDelegate delegate) {
        mDelegate = delegate;
    }

    public synchronized NativeModule getModule(String name) {
        ModuleHolder holder = mModuleHolders.get(name);
        if (holder != null && holder.getModule() != null) return holder.getModule();
        NativeModule module = mDelegate.getModule(name);
        if (module == null) return null;
        holder = new ModuleHolder();
        holder.setModule(module);
        holder.endCreatingModule();
        mModuleHolders.put(name, holder);
        return module;
    }

    public synchronized void invalidate() {
        // This stub first creates every module the delegate names, so modules never requested are
        // also invalidated. React Native's manager invalidates only the modules held in its cache.
        for (String name : mDelegate.getModuleNames()) getModule(name);
        for (ModuleHolder holder : mModuleHolders.values()) {
            if (holder.getModule() != null) holder.getModule().invalidate();
        }
        mModuleHolders.clear();
    }

    public static class ModuleHolder {
        private NativeModule mModule;
        private boolean mIsCreatingModule = true;

        public ModuleHolder() {}

        void setModule(NativeModule module) {
            mModule = module;
        }

        NativeModule getModule() {
            return mModule;
        }

        void endCreatingModule() {
            mIsCreatingModule = false;
        }
    }
}
