/*
 * Supplies the React host with the app's own native modules and with no view managers.
 */
package com.alrolio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.alrolio.nativecomponents.branded.BrandedAppsModule
import com.alrolio.nativecomponents.dynamicfeatures.DynamicFeatureInstallerModule
import com.alrolio.nativecomponents.shareutils.ShareUtilsModule
import com.ixravex.IxraVexModule
import wix.com.mediamanager.embeddedMediaPicker.MediaPickerModule

/** The app's own native modules. */
class WixReactPackage : ReactPackage {
    /**
     * Each time the host asks, this builds a new instance of each of the five modules, bound to
     * the given context; the host receives them in this order.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            BrandedAppsModule(reactContext),
            DynamicFeatureInstallerModule(reactContext),
            IxraVexModule(reactContext),
            MediaPickerModule(reactContext),
            ShareUtilsModule(reactContext),
        )

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
