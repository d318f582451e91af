/*
 * Exposes card-reader payments to JavaScript as the PaymentTerminal native module. Each method
 * forwards to TerminalDiscovery, PaymentFlow or TerminalUpdate, or stores credentials on
 * APIClient. Methods without a Promise give JS no direct reply. Methods that take a Promise settle
 * it, rejecting with the mapped LocalErrors name as the code, or INVALID_JSON for a bad display
 * string.
 */
package com.dorterel

import com.dorterel.emitters.Emitter
import com.dorterel.utils.Converters
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONException

/** Card-reader payments for JS: one thin call each; results come back as events. */
class PaymentTerminalModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Every emitter sends through this shared context; events emitted before a module is built are
   * dropped, since emit skips a null context.
   */
  init {
    Emitter.reactContext = reactContext
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun setLocationId(locationId: String) {
    APIClient.locationId = locationId
  }

  @ReactMethod
  fun setConnectionToken(token: String?) {
    APIClient.connectionToken = token
  }

  @ReactMethod
  fun initializeTerminal() = TerminalDiscovery.initialize(reactContext)

  @ReactMethod
  fun discoverDevices(discoveryMode: String?) = TerminalDiscovery.discoverDevices(discoveryMode)

  @ReactMethod
  fun cancelDiscovery() = TerminalDiscovery.cancelDiscovery()

  @ReactMethod
  fun connectReader(serialNumber: String) = TerminalDiscovery.connectReader(serialNumber)

  /**
   * Success resolves with null; failure rejects with the mapped LocalErrors name as the code and
   * the SDK's message.
   */
  @ReactMethod
  fun disconnectReader(promise: Promise) = TerminalDiscovery.disconnectReader { e ->
    if (e == null) promise.resolve(null) else promise.reject(Converters.fromStripeToLocalError(e.errorCode).name, e.errorMessage)
  }

  @ReactMethod
  fun getConnectedReader(promise: Promise) =
    promise.resolve(Converters.fromConnectedReaderToNativeMap(TerminalDiscovery.getConnectedReader()))

  @ReactMethod
  fun simulateUpdate(simulateProperty: String) = TerminalDiscovery.simulateUpdate(simulateProperty)

  /**
   * Only a JSONException from the given string is caught and rejected; resolving means only that
   * the call returned without one.
   */
  @ReactMethod
  fun setDisplayReader(json: String, promise: Promise) {
    try {
      TerminalDiscovery.setDisplayReader(json)
      promise.resolve(null)
    } catch (e: JSONException) {
      promise.reject("INVALID_JSON", e.message, e)
    }
  }

  @ReactMethod
  fun clearReaderDisplay() = TerminalDiscovery.clearReaderDisplay()

  @ReactMethod
  fun startPaymentFlow(paymentIntentToken: String) = PaymentFlow.startPaymentFlow(paymentIntentToken)

  @ReactMethod
  fun cancelPayment() = PaymentFlow.cancelPayment()

  @ReactMethod
  fun refundPayment(paymentIntentToken: String, amount: Double, currency: String) =
    PaymentFlow.refundPayment(paymentIntentToken, amount, currency)

  @ReactMethod
  fun cancelRefund() = PaymentFlow.cancelRefund()

  @ReactMethod
  fun checkForUpdate(promise: Promise) = TerminalUpdate.checkForUpdate { update, e ->
    if (e == null) promise.resolve(Converters.fromReaderSoftwareUpdateToNativeMap(update))
    else promise.reject(Converters.fromStripeToLocalError(e.errorCode).name, e.errorMessage)
  }

  @ReactMethod
  fun installUpdate() = TerminalUpdate.installUpdate()

  companion object {
    const val NAME = "PaymentTerminal"
  }
}
