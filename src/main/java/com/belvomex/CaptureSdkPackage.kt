package com.belvomex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Package class for CaptureSDK that automatically detects the React Native architecture
 * and registers the appropriate module (TurboModule for New Architecture, Legacy otherwise)
 */
class CaptureSdkPackage : ReactPackage {
  /**
   * One module is returned, and which one depends only on whether the TurboModule class can be
   * loaded at runtime.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return if (isNewArchitectureEnabled()) {
      listOf(CaptureSdkTurboModule(reactContext))
    } else {
      listOf(CaptureSdkModule(reactContext))
    }
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }

  private fun isNewArchitectureEnabled(): Boolean {
    return try {
      // Only checks that the class is on the classpath; nothing is instantiated.
      Class.forName("com.facebook.react.turbomodule.core.TurboModuleManager")
      true
    } catch (e: ClassNotFoundException) {
      false
    }
  }
}
