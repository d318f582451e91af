package com.dorterel.emitters

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.dorterel.model.LocalErrors

/** Sends events to JS through the payments module's React context. */
abstract class Emitter {
    protected fun emit(event: String, payload: WritableMap = Arguments.createMap()) {
        reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(event, payload)
    }

    protected fun error(error: LocalErrors, message: String?): WritableMap = Arguments.createMap().apply {
        putInt("errorCode", error.errorCode)
        putString("error", error.name)
        putString("message", message)
    }

    companion object {
        /** Set by the module that owns the payment flows. */
        var reactContext: ReactApplicationContext? = null
    }
}
