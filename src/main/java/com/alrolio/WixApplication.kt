/*
 * Hosts the React Native runtime for the app. The host is built lazily from the app's native
 * packages, and onCreate subscribes the application to its instance events, so each new React
 * context loads the module bundles. Activity results and permission results are forwarded to the
 * host.
 */
package com.alrolio

import android.app.Application
import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import com.facebook.react.runtime.ReactHostImpl
import com.solmetix.ReactNativeSpringboardShortcuts.RNSpringboardShortcutsPackage

class WixApplication : Application(), ReactApplication, ReactInstanceEventListener {
    private val packages: List<ReactPackage> by lazy { listOf(WixReactPackage(), RNSpringboardShortcutsPackage()) }

    /**
     * Built on first access, in onCreate at the latest; every later access returns the same host.
     */
    override val reactHost: ReactHost by lazy { ReactHostImpl(this, packages) }

    override fun onCreate() {
        super.onCreate()
        reactHost.addReactInstanceEventListener(this)
    }

    // Each new React context (start or reload) loads the module bundles anew.
    override fun onReactContextInitialized(context: ReactContext) {
        MultiBundleLoader.loadModuleBundles(context)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without a current activity the result is dropped.
        val activity = reactHost.currentReactContext?.currentActivity ?: return
        reactHost.onActivityResult(activity, requestCode, resultCode, data)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The spread copies the permissions into a new Array<String> for the host.
        reactHost.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
    }
}
