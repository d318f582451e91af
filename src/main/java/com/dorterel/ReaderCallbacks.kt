/*
 * Turns terminal SDK callbacks into events for JavaScript. ReaderEventListener forwards a
 * connected reader's update events to UpdateEmitter, and the four callback classes report the
 * outcome of disconnecting, connecting, and setting or clearing the reader display, mapping each
 * SDK error code to LocalErrors first. The two top-level functions check whether the device is an
 * emulator and whether its Bluetooth adapter is switched on.
 */
package com.dorterel

import android.bluetooth.BluetoothAdapter
import android.os.Build
import com.dorterel.emitters.DiscoveryEmitter
import com.dorterel.emitters.GeneralEmitter
import com.dorterel.emitters.UpdateEmitter
import com.dorterel.utils.Converters
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.MobileReaderListener
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.TerminalException

/** A connected reader's events, sent to JS. */
class ReaderEventListener : MobileReaderListener {
  override fun onReportAvailableUpdate(update: ReaderSoftwareUpdate) = UpdateEmitter.onReportAvailableUpdate(update)

  /**
   * The cancelable is dropped, so nothing here can cancel an install once it has started.
   */
  override fun onStartInstallingUpdate(update: ReaderSoftwareUpdate, cancelable: Cancelable?) = UpdateEmitter.onStartInstallingUpdate(update)

  override fun onReportReaderSoftwareUpdateProgress(progress: Float) = UpdateEmitter.onReportReaderSoftwareUpdateProgress(progress)

  override fun onFinishInstallingUpdate(update: ReaderSoftwareUpdate?, e: TerminalException?) {
    // An error wins even when an update is also given, so exactly one outcome event is sent.
    if (e != null) {
      UpdateEmitter.onReportReaderSoftwareUpdateFailed(Converters.fromStripeToLocalError(e.errorCode), e.errorMessage)
    } else {
      UpdateEmitter.onFinishInstallingUpdate(update)
    }
  }
}

/**
 * On success the disconnect event goes to JS before the optional completion runs; a failure sends
 * no event and only reaches the completion.
 */
class DisconnectReaderCallback(private val completion: ((TerminalException?) -> Unit)?) : Callback {
  override fun onSuccess() {
    DiscoveryEmitter.onReaderDisconnected()
    completion?.invoke(null)
  }

  override fun onFailure(e: TerminalException) {
    completion?.invoke(e)
  }
}

class ConnectedToSelectedReaderCallback : ReaderCallback {
  /**
   * The reader passed in is not used; onReaderConnected reads the connected reader from
   * TerminalDiscovery.
   */
  override fun onSuccess(reader: Reader) = DiscoveryEmitter.onReaderConnected()

  override fun onFailure(e: TerminalException) =
    DiscoveryEmitter.onReaderConnectionFailed(Converters.fromStripeToLocalError(e.errorCode), e.errorMessage)
}

/**
 * Success and failure share the SET state; a failure adds the error fields.
 */
class SetDisplayReaderCallback : Callback {
  override fun onSuccess() = GeneralEmitter.onReaderDisplay("SET", null, null)

  override fun onFailure(e: TerminalException) =
    GeneralEmitter.onReaderDisplay("SET", Converters.fromStripeToLocalError(e.errorCode), e.errorMessage)
}

class ClearReaderDisplayCallback : Callback {
  override fun onSuccess() = GeneralEmitter.onReaderDisplay("CLEARED", null, null)

  override fun onFailure(e: TerminalException) =
    GeneralEmitter.onReaderDisplay("CLEARED", Converters.fromStripeToLocalError(e.errorCode), e.errorMessage)
}

/** True on an emulator (or this JVM's simulated device), where readers are simulated. */
fun isEmulator(): Boolean =
  Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("robolectric") ||
    Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk")

/**
 * Returns false both when the device has no Bluetooth adapter and when the adapter is off.
 */
@Suppress("DEPRECATION")
fun isBluetoothEnabled(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
