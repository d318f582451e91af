/*
 * Gives JavaScript two calls. One starts the capture service; the other builds and starts the
 * SocketCam extension for a client handle, and rejects if the extension reports an error while it
 * is being built. The extension's state changes and errors reach JavaScript as device events under
 * the names in the companion object, and the class is open so the turbo module can reuse it.
 */
package com.belvomex

import com.belvomex.capture.CaptureError
import com.belvomex.capture.client.ConnectionState
import com.belvomex.capture.socketcam.client.CaptureExtension
import com.belvomex.capture.troy.ExtensionScope
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/** Starts the capture service and the SocketCam extension for JS; the extension's news become events. */
open class CaptureSdkModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = NAME

  @ReactMethod
  fun startCaptureService(promise: Promise) {
    promise.resolve(CaptureSdkService.start(reactContext))
  }

  /** clientHandle is the handle JS got from opening Capture. */
  @ReactMethod
  fun startSocketCamExtension(clientHandle: Double, promise: Promise) {
    // Set by the listener to its first error; only an error reported during build() is checked
    // below, and later ones only become events.
    var buildError: CaptureError? = null
    try {
      // The handle arrives from JavaScript as a Double and is truncated to Int.
      val extension = CaptureExtension.Builder()
        .setContext(reactContext)
        .setClientHandle(clientHandle.toInt())
        .setExtensionScope(ExtensionScope.LOCAL)
        .setListener(object : CaptureExtension.Listener {
          override fun onExtensionStateChanged(extensionState: ConnectionState) {
            emit(STATE_EVENT, Arguments.createMap().apply { putInt("state", extensionState.intValue()) })
          }

          override fun onError(error: CaptureError) {
            if (buildError == null) buildError = error
            emit(ERROR_EVENT, Arguments.createMap().apply {
              putInt("code", error.code)
              putString("message", error.message)
            })
          }
        })
        .build()
      // Returns from the function after rejecting, so the extension is never started.
      buildError?.let { return promise.reject(it.code.toString(), it.message) }
      extension.start()
      promise.resolve(null)
    } catch (e: Exception) {
      // Any exception from building or starting rejects with EXTENSION_ERROR instead of escaping
      // the bridge call.
      promise.reject("EXTENSION_ERROR", e.message, e)
    }
  }

  private fun emit(event: String, payload: Any) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, payload)
  }

  companion object {
    const val NAME = "CaptureSdk"
    const val STATE_EVENT = "onSocketCamExtensionStateChanged"
    const val ERROR_EVENT = "onSocketCamExtensionError"
  }
}
