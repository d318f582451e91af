/*
 * Registers the springboard shortcuts native module with React Native: createNativeModules returns
 * one RNSpringboardShortcutsModule built from the application context, and createViewManagers
 * returns an empty list.
 */
package com.solmetix.ReactNativeSpringboardShortcuts;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNSpringboardShortcutsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new RNSpringboardShortcutsModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
