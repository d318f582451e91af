// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Makes the packages' modules and provides them by name, one provider a package. */
public class ReactPackageTurboModuleManagerDelegate {
    public interface ModuleProvider {
        NativeModule getModule(String name);
    }

    private final List<ModuleProvider> mModuleProviders = new ArrayList<>();
    private final Map<ModuleProvider, Map<String, ReactModuleInfo>> mPackageModuleInfos = new HashMap<>();

    public ReactPackageTurboModuleManagerDelegate(ReactApplicationContext context, List<ReactPackage> packages) {
        for (ReactPackage pkg : packages) {
            Map<String, NativeModule> modules = new LinkedHashMap<>();
            Map<String, ReactModuleInfo> infos = new LinkedHashMap<>();
            for (NativeModule module : pkg.createNativeModules(context)) {
                modules.put(module.getName(), module);
                infos.put(module.getName(), new ReactModuleInfo(module.getName(), module.getClass().getName(),
                        false, false, false, module instanceof TurboModule));
            }
            ModuleProvider provider = modules::get;
            mModuleProviders.add(provider);
            mPackageModuleInfos.put(provider, infos);
        }
    }

    /**
     * This stub returns the first module found, of any kind. React Native's delegate returns only
     * TurboModule instances here and lets a later package's module replace an earlier one when it
     * can override it.
     */
    public NativeModule getModule(String name) {
        for (ModuleProvider provider : mModuleProviders) {
            Map<String, ReactModuleInfo> infos = mPackageModuleInfos.get(provider);
            if (infos != null && !infos.containsKey(name)) continue;
            NativeModule module = provider.getModule(name);
            if (module != null) return module;
        }
        return null;
    }

    public List<String> getModuleNames() {
        List<String> names = new ArrayList<>();
        for (Map<String, ReactModuleInfo> infos : mPackageModuleInfos.values()) {
            if (infos != null) names.addAll(infos.keySet());
        }
        return names;
    }
}
