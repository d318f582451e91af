// Stand-in for the card-reader payment SDK (card readers are devices and the payment service is a
// server, neither here): simulated readers and payments with the members the app calls.
// Payment intents come from client secrets of the form pi_<id>_secret_<anything>; their amount and
// currency come from the system properties terminal.simulated.amount (1000) and
// terminal.simulated.currency (usd). Callbacks answer on the main looper; the reader's display
// prints "reader ..." lines.
package com.stripe.stripeterminal

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.runtime.JsSide
import com.stripe.stripeterminal.external.api.ApiError
import com.stripe.stripeterminal.external.api.ApiErrorType
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenException
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.MobileReaderListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.RefundCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.Cart
import com.stripe.stripeterminal.external.models.Charge
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentStatus
import com.stripe.stripeterminal.external.models.PaymentMethodDetails
import com.stripe.stripeterminal.external.models.PaymentMethodType
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.Refund
import com.stripe.stripeterminal.external.models.RefundParameters
import com.stripe.stripeterminal.external.models.SimulateReaderUpdate
import com.stripe.stripeterminal.external.models.SimulatorConfiguration
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.external.models.UpdateDurationEstimate
import com.stripe.stripeterminal.log.LogLevel

class Terminal private constructor(
    private val tokenProvider: ConnectionTokenProvider,
    private val listener: TerminalListener,
) {
    private val main = Handler(Looper.getMainLooper())
    private val intents = mutableMapOf<String, PaymentIntent>()
    private var readerListener: MobileReaderListener? = null
    private var pendingRefund: RefundParameters? = null
    private var refundCount = 0

    var connectedReader: Reader? = null
        private set

    var connectionStatus: ConnectionStatus = ConnectionStatus.NOT_CONNECTED
        private set(value) {
            field = value
            listener.onConnectionStatusChange(value)
        }

    private var paymentStatus: PaymentStatus = PaymentStatus.NOT_READY
        set(value) {
            field = value
            listener.onPaymentStatusChange(value)
        }

    var simulatorConfiguration: SimulatorConfiguration = SimulatorConfiguration()
        set(value) {
            field = value
            connectedReader?.let { offerUpdate(it) }
        }

    /** A task that answers after a while unless it is cancelled first. */
    private inner class Task(delayMs: Long, private val onCancel: () -> Unit, private val work: () -> Unit) : Cancelable {
        override var isCompleted = false
        private val run = Runnable {
            isCompleted = true
            work()
        }

        init {
            main.postDelayed(run, delayMs)
        }

        override fun cancel(callback: Callback) {
            main.post {
                if (isCompleted) {
                    callback.onFailure(TerminalException(TerminalErrorCode.CANCEL_FAILED, "The operation has already completed"))
                } else {
                    isCompleted = true
                    main.removeCallbacks(run)
                    callback.onSuccess()
                    onCancel()
                }
            }
        }
    }

    private fun canceled() = TerminalException(TerminalErrorCode.CANCELED, "The operation was canceled")

    private fun notConnected() = TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected")

    /**
     * Every configuration yields one fixed reader after 100 ms, even when no simulated discovery
     * was asked for, whereas the real SDK scans for hardware unless simulation is requested.
     */
    fun discoverReaders(config: DiscoveryConfiguration, discoveryListener: DiscoveryListener, callback: Callback): Cancelable {
        val reader = when (config) {
            is DiscoveryConfiguration.TapToPayDiscoveryConfiguration -> Reader(DeviceType.TAP_TO_PAY_DEVICE, "SIM-T2P-0001", "1.0.0", null)
            is DiscoveryConfiguration.InternetDiscoveryConfiguration -> Reader(DeviceType.WISEPOS_E, "SIM-WPE-0001", "2.10.0", null)
            is DiscoveryConfiguration.BluetoothDiscoveryConfiguration -> Reader(DeviceType.STRIPE_M2, "SIM-M2-0001", "2.01.00.10", 0.8f)
        }
        return Task(100, { callback.onFailure(canceled()) }) {
            discoveryListener.onUpdateDiscoveredReaders(listOf(reader))
            callback.onSuccess()
        }
    }

    fun connectReader(reader: Reader, config: ConnectionConfiguration, callback: ReaderCallback) {
        if (connectedReader != null) {
            main.post { callback.onFailure(TerminalException(TerminalErrorCode.ALREADY_CONNECTED_TO_READER, "A reader is already connected")) }
            return
        }
        connectionStatus = ConnectionStatus.CONNECTING
        tokenProvider.fetchConnectionToken(object : ConnectionTokenCallback {
            override fun onSuccess(token: String) {
                main.post {
                    // The token is only checked for being blank, where the real SDK presents it to
                    // Stripe's servers, so any non-blank string connects.
                    if (token.isBlank()) {
                        fail(TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, "The connection token is empty"))
                        return@post
                    }
                    reader.locationId = when (config) {
                        is ConnectionConfiguration.TapToPayConnectionConfiguration -> config.locationId
                        is ConnectionConfiguration.BluetoothConnectionConfiguration -> config.locationId
                        is ConnectionConfiguration.InternetConnectionConfiguration -> null
                    }
                    readerListener = config.readerListener
                    connectedReader = reader
                    connectionStatus = ConnectionStatus.CONNECTED
                    paymentStatus = PaymentStatus.READY
                    offerUpdate(reader)
                    callback.onSuccess(reader)
                }
            }

            override fun onFailure(e: ConnectionTokenException) {
                main.post { fail(TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, e.message ?: "No connection token")) }
            }

            private fun fail(e: TerminalException) {
                connectionStatus = ConnectionStatus.NOT_CONNECTED
                callback.onFailure(e)
            }
        })
    }

    private fun offerUpdate(reader: Reader) {
        reader.availableUpdate = when (simulatorConfiguration.availableReaderUpdate) {
            SimulateReaderUpdate.NONE -> null
            SimulateReaderUpdate.REQUIRED -> ReaderSoftwareUpdate("9.9.9", UpdateDurationEstimate.ONE_TO_TWO_MINUTES, setOf("firmware", "config", "keys"), true)
            else -> ReaderSoftwareUpdate("9.9.9", UpdateDurationEstimate.LESS_THAN_ONE_MINUTE, setOf("config"), false)
        }
        reader.availableUpdate?.let { update -> readerListener?.onReportAvailableUpdate(update) }
    }

    fun disconnectReader(callback: Callback) {
        main.post {
            if (connectedReader == null) return@post callback.onFailure(notConnected())
            connectedReader = null
            readerListener = null
            paymentStatus = PaymentStatus.NOT_READY
            connectionStatus = ConnectionStatus.NOT_CONNECTED
            callback.onSuccess()
        }
    }

    /**
     * Progress jumps straight to 1.0 and the update installs at once, where a real reader reports
     * progress over the download and install.
     */
    fun installAvailableUpdate() {
        val reader = connectedReader ?: return
        val update = reader.availableUpdate ?: return
        main.post {
            readerListener?.onStartInstallingUpdate(update, null)
            readerListener?.onReportReaderSoftwareUpdateProgress(1.0f)
            reader.softwareVersion = update.version
            reader.availableUpdate = null
            readerListener?.onFinishInstallingUpdate(update, null)
        }
    }

    fun setReaderDisplay(cart: Cart, callback: Callback) {
        main.post {
            if (connectedReader == null) return@post callback.onFailure(notConnected())
            cart.lineItems.forEach { JsSide.print("reader ${it.quantity} x ${it.displayName} ${it.amount}") }
            JsSide.print("reader tax ${cart.tax} total ${cart.total} ${cart.currency}")
            callback.onSuccess()
        }
    }

    fun clearReaderDisplay(callback: Callback) {
        main.post {
            if (connectedReader == null) return@post callback.onFailure(notConnected())
            JsSide.print("reader cleared")
            callback.onSuccess()
        }
    }

    /**
     * Stripe's API is not asked: a secret such as pi_abc_secret_x gives pi_abc with 1000 usd
     * unless the system properties say otherwise, and later calls with the same id return the same
     * object.
     */
    fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) {
        main.post {
            val id = SECRET.matchEntire(clientSecret)?.groupValues?.get(1)
                ?: return@post callback.onFailure(TerminalException(TerminalErrorCode.INVALID_CLIENT_SECRET, "Invalid client secret"))
            val amount = System.getProperty("terminal.simulated.amount", "1000").toLong()
            val currency = System.getProperty("terminal.simulated.currency", "usd")
            callback.onSuccess(intents.getOrPut("pi_$id") { PaymentIntent("pi_$id", amount, currency) })
        }
    }

    fun collectPaymentMethod(paymentIntent: PaymentIntent, callback: PaymentIntentCallback): Cancelable {
        if (connectedReader == null) {
            main.post { callback.onFailure(notConnected()) }
            return Task(0, {}) {}
        }
        // No card is read: 300 ms later the intent moves to REQUIRES_CONFIRMATION as if one had
        // been presented.
        paymentStatus = PaymentStatus.WAITING_FOR_INPUT
        return Task(300, { paymentStatus = PaymentStatus.READY; callback.onFailure(canceled()) }) {
            paymentIntent.status = PaymentIntentStatus.REQUIRES_CONFIRMATION
            paymentStatus = PaymentStatus.READY
            callback.onSuccess(paymentIntent)
        }
    }

    fun confirmPaymentIntent(paymentIntent: PaymentIntent, callback: PaymentIntentCallback) {
        main.post {
            if (paymentIntent.status != PaymentIntentStatus.REQUIRES_CONFIRMATION) {
                return@post callback.onFailure(TerminalException(TerminalErrorCode.CONFIRM_INVALID_PAYMENT_INTENT, "No payment method was collected"))
            }
            // Confirmation always succeeds without Stripe's API, adding one charge named from the
            // intent id without its pi_ prefix, so pi_abc gives ch_abc.
            paymentIntent.chargeList.add(Charge("ch_${paymentIntent.id?.removePrefix("pi_")}", paymentIntent.amount, paymentIntent.currency,
                "succeeded", PaymentMethodDetails(PaymentMethodType.CARD_PRESENT), "SIMULATED"))
            paymentIntent.status = PaymentIntentStatus.SUCCEEDED
            callback.onSuccess(paymentIntent)
        }
    }

    fun cancelPaymentIntent(paymentIntent: PaymentIntent, callback: PaymentIntentCallback) {
        main.post {
            if (paymentIntent.status == PaymentIntentStatus.SUCCEEDED || paymentIntent.status == PaymentIntentStatus.CANCELED) {
                return@post callback.onFailure(TerminalException(TerminalErrorCode.STRIPE_API_ERROR,
                    "A PaymentIntent with status ${paymentIntent.status.name.lowercase()} cannot be canceled"))
            }
            paymentIntent.status = PaymentIntentStatus.CANCELED
            callback.onSuccess(paymentIntent)
        }
    }

    fun collectRefundPaymentMethod(refundParams: RefundParameters, callback: Callback): Cancelable {
        if (connectedReader == null) {
            main.post { callback.onFailure(notConnected()) }
            return Task(0, {}) {}
        }
        return Task(300, { callback.onFailure(canceled()) }) {
            pendingRefund = refundParams
            callback.onSuccess()
        }
    }

    fun confirmRefund(callback: RefundCallback) {
        main.post {
            val params = pendingRefund
                ?: return@post callback.onFailure(TerminalException(TerminalErrorCode.UNEXPECTED_SDK_ERROR, "No refund was collected"))
            pendingRefund = null
            // Only charges on intents fetched through retrievePaymentIntent in this process can be
            // found, unlike Stripe, which looks up any charge of the account.
            val charge = intents.values.flatMap { it.chargeList }.firstOrNull { it.id == params.chargeId }
            val error = when {
                charge == null -> "No such charge: ${params.chargeId}"
                // Any earlier refund blocks another, whereas Stripe allows several partial refunds
                // up to the charge amount.
                charge.amountRefunded > 0 -> "Charge ${charge.id} has already been refunded."
                params.amount > charge.amount -> "Refund amount ${params.amount} is greater than charge amount ${charge.amount}."
                else -> null
            }
            if (error != null) {
                return@post callback.onFailure(TerminalException(TerminalErrorCode.DECLINED_BY_STRIPE_API, error,
                    ApiError(ApiErrorType.INVALID_REQUEST_ERROR, error)))
            }
            charge!!.amountRefunded = params.amount
            callback.onSuccess(Refund("re_${++refundCount}", params.amount, charge.id, "succeeded", null))
        }
    }

    companion object {
        private val SECRET = Regex("^pi_([A-Za-z0-9]+)_secret_.+$")
        private var instance: Terminal? = null

        @JvmStatic
        fun isInitialized() = instance != null

        @JvmStatic
        fun getInstance(): Terminal = instance ?: throw IllegalStateException("initTerminal must be called first")

        /**
         * The context and log level are not used by this stub, unlike the real SDK.
         */
        @JvmStatic
        fun initTerminal(context: Context, logLevel: LogLevel, tokenProvider: ConnectionTokenProvider, listener: TerminalListener): Terminal {
            check(instance == null) { "The terminal is already initialized" }
            return Terminal(tokenProvider, listener).also { instance = it }
        }
    }
}
