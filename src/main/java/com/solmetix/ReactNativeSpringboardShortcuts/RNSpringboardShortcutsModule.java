/*
 * A React Native native module with no methods of its own, exposed to JS under the name that
 * getName returns.
 */
package com.solmetix.ReactNativeSpringboardShortcuts;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNSpringboardShortcutsModule extends ReactContextBaseJavaModule {

    public RNSpringboardShortcutsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNSpringboardShortcuts";
    }
}
