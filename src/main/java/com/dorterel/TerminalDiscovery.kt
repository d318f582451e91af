/*
 * Drives the Stripe Terminal SDK from a React Native bridge: initialization, reader discovery,
 * connection, disconnection, simulated updates and the reader's cart display. One object holds the
 * running discovery task and the latest discovered readers. Discovery must therefore report
 * readers before connectReader can find one by serial number. Results leave through
 * DiscoveryEmitter and GeneralEmitter events rather than return values, and the object itself acts
 * as the SDK's DiscoveryListener. Most public operations first check Terminal.isInitialized(), so
 * initialize has to run before them.
 */
package com.dorterel

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.dorterel.emitters.DiscoveryEmitter
import com.dorterel.emitters.GeneralEmitter
import com.dorterel.model.DiscoveryMode
import com.dorterel.model.LocalErrors
import com.dorterel.model.ReaderDisplay
import com.dorterel.utils.Converters
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.TerminalApplicationDelegate
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.models.Cart
import com.stripe.stripeterminal.external.models.CartLineItem
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.SimulateReaderUpdate
import com.stripe.stripeterminal.external.models.SimulatorConfiguration
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import org.json.JSONException

object TerminalDiscovery : DiscoveryListener {
  /**
   * While the field is false, the getter falls back to isEmulator(), so an emulator gets simulated
   * discovery without the flag being set.
   */
  private var isTerminalSimulated = false
    get() {
      if (field == false) {
        return isEmulator()
      }
      return field
    }

  /**
   * Non-null while a discovery is running; discoverDevices will not start a second one while it is
   * set, and each completion path resets it to null.
   */
  private var discoveryTask: Cancelable? = null
  /**
   * Holds the last list from onUpdateDiscoveredReaders; connectReader searches it by serial
   * number, so it stays null until a discovery reports readers.
   */
  private var discoveredReaders: List<Reader>? = null

  fun initialize(context: ReactApplicationContext) {
    // The application delegate's onCreate is run on the UI thread.
    UiThreadUtil.runOnUiThread {
      TerminalApplicationDelegate.onCreate(context.applicationContext as Application)
    }

    // Even when the SDK is already initialized, the initialized event is emitted again, so
    // repeated calls give the JS side the same signal.
    if (!Terminal.isInitialized()) {
      try {
        Terminal.initTerminal(context, LogLevel.VERBOSE, APIClient, TerminalEventListener())
        GeneralEmitter.onInitialized()
      } catch (e: TerminalException) {
        // Any TerminalException from initTerminal is rethrown unchecked with a location-services
        // message, whatever its error code.
        throw RuntimeException(
          "Location services are required in order to " + "initialize the Terminal.",
          e
        )
      }
    } else {
      GeneralEmitter.onInitialized()
    }
  }


  fun discoverDevices(discoveryMode: String?) {
    // If a discovery is already running, the call skips this block and falls through to the checks
    // below.
    if (Terminal.isInitialized() && discoveryTask == null) {
      // verify if bluetooth is enabled for bluetooth discovery
      // and if terminal is not already connected to a reader
      if ((discoveryMode == DiscoveryMode.LOCAL.stringName || discoveryMode == DiscoveryMode.INTERNET.stringName ||
          isBluetoothEnabled()) &&
        Terminal.getInstance().connectedReader == null
      ) {
        DiscoveryEmitter.onPerformDiscovery()
        // The mode string picks the configuration. LOCAL gives tap-to-pay, and INTERNET gives
        // internet discovery at APIClient.locationId. Any other value, null included, gives
        // Bluetooth.
        val config: DiscoveryConfiguration = if (discoveryMode == DiscoveryMode.LOCAL.stringName) {
          DiscoveryConfiguration.TapToPayDiscoveryConfiguration(isTerminalSimulated)
        } else if (discoveryMode == DiscoveryMode.INTERNET.stringName) {
          DiscoveryConfiguration.InternetDiscoveryConfiguration(
            locationId = APIClient.locationId,
            isSimulated = isTerminalSimulated,
          )
        } else {
          DiscoveryConfiguration.BluetoothDiscoveryConfiguration(0, isTerminalSimulated)
        }
        discoveryTask = Terminal.getInstance().discoverReaders(
          config,
          this,
          object : Callback {
            override fun onSuccess() {
              discoveryTask = null
            }

            override fun onFailure(e: TerminalException) {
              discoveryTask = null
              when (e.errorCode) {
                // A Bluetooth scan timeout restarts discovery with the same mode. discoveryTask
                // was cleared just above, so the guard in the repeated call lets it through.
                TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT -> discoverDevices(discoveryMode)

                // Both cancel codes are reported as a plain cancel, not as a failure.
                TerminalErrorCode.CANCELED -> DiscoveryEmitter.onDiscoveryCanceled()

                TerminalErrorCode.CANCELED_DUE_TO_INTEGRATION_ERROR -> DiscoveryEmitter.onDiscoveryCanceled()

                else -> DiscoveryEmitter.onDiscoveryFailed(Converters.fromStripeToLocalError(e.errorCode), e.errorMessage)
              }
            }
          }
        )
        return
      }
    }
    // Reached only when discovery did not start: not initialized, already discovering, already
    // connected, or Bluetooth off. Of these, only a Bluetooth mode with Bluetooth off reports
    // BLUETOOTH_ERROR.
    if (discoveryMode != DiscoveryMode.LOCAL.stringName && discoveryMode != DiscoveryMode.INTERNET.stringName &&
      !isBluetoothEnabled()) {
      DiscoveryEmitter.onDiscoveryFailed(LocalErrors.BLUETOOTH_ERROR, null)
      return
    }
    // When a reader is already connected, this reports it as connected instead of discovering. The
    // other no-start cases emit nothing.
    if (Terminal.isInitialized() && Terminal.getInstance().connectedReader != null) {
      DiscoveryEmitter.onReaderConnected()
    }
  }

  fun cancelDiscovery() {
    // runCatching catches exceptions thrown by cancel itself. When discoveryTask is null, nothing
    // is cancelled and no event is emitted.
    runCatching {
      discoveryTask?.cancel(
        object : Callback {
          override fun onSuccess() {
            discoveryTask = null
            // Only a successful cancel clears the stored readers; after a failed cancel,
            // connectReader can still pick from the earlier list.
            discoveredReaders = null
            DiscoveryEmitter.onDiscoveryCanceled()
          }

          override fun onFailure(e: TerminalException) {
            discoveryTask = null
            DiscoveryEmitter.onDiscoveryCanceledWithError(Converters.fromStripeToLocalError(e.errorCode), e.errorMessage)
          }
        }
      )
    }.onFailure {
      DiscoveryEmitter.onDiscoveryCanceledWithError(LocalErrors.CANCEL_FAILED, null)
      discoveryTask = null
    }
  }

  fun connectReader(serialNumber: String) {
    if (Terminal.isInitialized()) {
      if (Terminal.getInstance().connectedReader == null) {
        // Return if reader not yet discovered or is null
        discoveredReaders?.firstOrNull { it.serialNumber == serialNumber }?.let { reader ->
          connectedToSelectedReader(reader)
        }
      } else {
        DiscoveryEmitter.onReaderConnectionFailed(LocalErrors.ALREADY_CONNECTED_TO_READER, null)
      }
    } else {
      DiscoveryEmitter.onReaderConnectionFailed(LocalErrors.TERMINAL_NOT_INITIALIZED, null)
    }
  }

  fun disconnectReader(completion: ((TerminalException?) -> Unit)?) {
    when {
      // An SDK disconnect is requested only in CONNECTED status. In any other status, or before
      // initialization, completion gets null, the same as a successful disconnect.
      Terminal.isInitialized() && Terminal.getInstance().connectionStatus == ConnectionStatus.CONNECTED -> {
        Terminal.getInstance()
          .disconnectReader(
            DisconnectReaderCallback(completion)
          )
      }

      else -> {
        completion?.invoke(null)
      }
    }
  }

  private fun connectedToSelectedReader(reader: Reader) {
    // verify helping params
    if (APIClient.locationId.isBlank()) {
      DiscoveryEmitter.onReaderConnectionFailed(LocalErrors.INVALID_LOCATION_ID_PARAMETER, null)
      return
    }

    // To connect to a reader, initialize the relevant connection configuration and call connectReader
    val config: ConnectionConfiguration = when (reader.deviceType) {
     DeviceType.TAP_TO_PAY_DEVICE -> ConnectionConfiguration.TapToPayConnectionConfiguration(
        locationId = APIClient.locationId,
        autoReconnectOnUnexpectedDisconnect = true,
        ReaderEventListener()
      )

      DeviceType.WISEPOS_E -> ConnectionConfiguration.InternetConnectionConfiguration(
        readerEventListener = ReaderEventListener()
      )

      else -> ConnectionConfiguration.BluetoothConnectionConfiguration(
        locationId = APIClient.locationId,
        autoReconnectOnUnexpectedDisconnect = true,
        ReaderEventListener()
      )
    }

    // Each connection gets a fresh ReaderEventListener, and ConnectedToSelectedReaderCallback
    // reports the outcome.
    Terminal.getInstance().connectReader(
      reader,
      config,
      ConnectedToSelectedReaderCallback()
    )
  }

  fun getConnectedReader(): Reader? = if (Terminal.isInitialized()) Terminal.getInstance().connectedReader else null

  fun simulateUpdate(simulateProperty: String) {
    if (!Terminal.isInitialized()) return

    // Unrecognized strings map to NONE, and each call replaces the whole simulator configuration.
    Terminal.getInstance().simulatorConfiguration = SimulatorConfiguration(
      availableReaderUpdate = when (simulateProperty) {
        "random" -> SimulateReaderUpdate.RANDOM
        "required" -> SimulateReaderUpdate.REQUIRED
        "available" -> SimulateReaderUpdate.UPDATE_AVAILABLE
        else -> SimulateReaderUpdate.NONE
      }
    )
  }

  @Throws(JSONException::class)
  fun setDisplayReader(json: String) {
    if (!Terminal.isInitialized()) return

    // Parsing errors from ReaderDisplay propagate to the caller as JSONException, which @Throws
    // declares for Java callers.
    val readerDisplay = ReaderDisplay(json)

    val cart = Cart.Builder(
      currency = readerDisplay.currency,
      tax = readerDisplay.tax,
      total = readerDisplay.total
    ).setLineItems(readerDisplay.lineItems.map {
      // Each parsed line item becomes one CartLineItem, in the same order.
      CartLineItem.Builder(it.displayName, it.quantity, it.amount).build()
    }).build()

    Terminal.getInstance().setReaderDisplay(cart, SetDisplayReaderCallback())
  }

  fun clearReaderDisplay() {
    if (!Terminal.isInitialized()) return

    Terminal.getInstance().clearReaderDisplay(ClearReaderDisplayCallback())
  }

  /**
   * Each report replaces the stored list, so connectReader only matches readers from the latest
   * update.
   */
  override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
    discoveredReaders = readers
    DiscoveryEmitter.onUpdateDiscoveredReaders(readers)
  }
}
