package com.belvomex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.turbomodule.core.interfaces.TurboModule

/** The same module for the new architecture. */
class CaptureSdkTurboModule(reactContext: ReactApplicationContext) : CaptureSdkModule(reactContext), TurboModule
