// Stand-in for the card-reader payment SDK (card readers are devices and the payment service is a
// server, neither here): simulated readers and payments with the members the app calls.
package com.stripe.stripeterminal.external.models

import com.stripe.stripeterminal.external.api.ApiError
import com.stripe.stripeterminal.external.callable.MobileReaderListener

enum class ConnectionStatus { NOT_CONNECTED, CONNECTING, CONNECTED }

enum class PaymentStatus { NOT_READY, READY, WAITING_FOR_INPUT, PROCESSING }

enum class DeviceType { CHIPPER_1X, CHIPPER_2X, STRIPE_M2, TAP_TO_PAY_DEVICE, WISECUBE, WISEPAD_3, WISEPOS_E, STRIPE_S700, UNKNOWN }

enum class SimulateReaderUpdate { UPDATE_AVAILABLE, NONE, REQUIRED, RANDOM, LOW_BATTERY, LOW_BATTERY_SUCCEED_CONNECT }

class SimulatorConfiguration(val availableReaderUpdate: SimulateReaderUpdate = SimulateReaderUpdate.NONE)

enum class TerminalErrorCode {
    ANDROID_API_LEVEL_ERROR, ALREADY_CONNECTED_TO_READER, BLUETOOTH_DISCONNECTED, BLUETOOTH_ERROR,
    BLUETOOTH_LOW_ENERGY_UNSUPPORTED, BLUETOOTH_PERMISSION_DENIED, BLUETOOTH_SCAN_TIMED_OUT, CANCELED,
    CANCELED_DUE_TO_INTEGRATION_ERROR, CANCEL_FAILED, CARD_INSERT_NOT_READ, CARD_READ_TIMED_OUT, CARD_REMOVED,
    CARD_SWIPE_NOT_READ, CONFIRM_INVALID_PAYMENT_INTENT, CONNECTION_TOKEN_PROVIDER_ERROR, DECLINED_BY_READER,
    DECLINED_BY_STRIPE_API, INVALID_CLIENT_SECRET, LOCATION_SERVICES_DISABLED, NOT_CONNECTED_TO_READER, READER_BUSY,
    READER_COMMUNICATION_ERROR, READER_SOFTWARE_UPDATE_FAILED, READER_SOFTWARE_UPDATE_FAILED_BATTERY_LOW,
    READER_SOFTWARE_UPDATE_FAILED_INTERRUPTED, READER_SOFTWARE_UPDATE_FAILED_READER_ERROR,
    READER_SOFTWARE_UPDATE_FAILED_SERVER_ERROR, REQUEST_TIMED_OUT, SESSION_EXPIRED, STRIPE_API_ERROR,
    STRIPE_API_RESPONSE_DECODING_ERROR, TAP_TO_PAY_LIBRARY_NOT_INCLUDED, TAP_TO_PAY_NFC_DISABLED,
    TAP_TO_PAY_UNSUPPORTED_ANDROID_VERSION, TAP_TO_PAY_UNSUPPORTED_DEVICE, UNEXPECTED_SDK_ERROR,
    UNSUPPORTED_OPERATION, UNSUPPORTED_READER_VERSION, UNSUPPORTED_SDK
}

class TerminalException(
    val errorCode: TerminalErrorCode,
    val errorMessage: String,
    val apiError: ApiError? = null,
) : Exception(errorMessage)

enum class UpdateDurationEstimate(val description: String) {
    LESS_THAN_ONE_MINUTE("less than 1 minute"),
    ONE_TO_TWO_MINUTES("1-2 minutes"),
    TWO_TO_FIVE_MINUTES("2-5 minutes"),
}

class ReaderSoftwareUpdate(
    val version: String,
    val durationEstimate: UpdateDurationEstimate,
    private val components: Set<String>,
    val isRequired: Boolean,
) {
    fun hasFirmwareUpdate() = "firmware" in components
    fun hasConfigUpdate() = "config" in components
    fun hasKeyUpdate() = "keys" in components
}

class Reader internal constructor(
    val deviceType: DeviceType,
    val serialNumber: String?,
    var softwareVersion: String,
    val batteryLevel: Float?,
) {
    var availableUpdate: ReaderSoftwareUpdate? = null
        internal set
    var locationId: String? = null
        internal set
}

sealed class DiscoveryConfiguration(val isSimulated: Boolean) {
    class TapToPayDiscoveryConfiguration(isSimulated: Boolean) : DiscoveryConfiguration(isSimulated)
    class InternetDiscoveryConfiguration(val timeout: Int = 0, val locationId: String? = null, isSimulated: Boolean = false) :
        DiscoveryConfiguration(isSimulated)
    class BluetoothDiscoveryConfiguration(val timeout: Int = 0, isSimulated: Boolean = false) : DiscoveryConfiguration(isSimulated)
}

sealed class ConnectionConfiguration(val readerListener: MobileReaderListener?) {
    class TapToPayConnectionConfiguration(
        val locationId: String,
        val autoReconnectOnUnexpectedDisconnect: Boolean,
        tapToPayReaderListener: MobileReaderListener?,
    ) : ConnectionConfiguration(tapToPayReaderListener)
    class InternetConnectionConfiguration(val failIfInUse: Boolean = false, readerEventListener: MobileReaderListener? = null) :
        ConnectionConfiguration(readerEventListener)
    class BluetoothConnectionConfiguration(
        val locationId: String,
        val autoReconnectOnUnexpectedDisconnect: Boolean,
        bluetoothReaderListener: MobileReaderListener,
    ) : ConnectionConfiguration(bluetoothReaderListener)
}

class CartLineItem private constructor(val displayName: String, val quantity: Int, val amount: Long) {
    class Builder(private val displayName: String, private val quantity: Int, private val amount: Long) {
        fun build() = CartLineItem(displayName, quantity, amount)
    }
}

class Cart private constructor(val currency: String, val tax: Long, val total: Long, val lineItems: List<CartLineItem>) {
    class Builder(private val currency: String, private val tax: Long, private val total: Long) {
        private var lineItems: List<CartLineItem> = emptyList()
        fun setLineItems(items: List<CartLineItem>) = apply { lineItems = items }
        fun build() = Cart(currency, tax, total, lineItems)
    }
}

enum class PaymentMethodType(val typeName: String) { CARD_PRESENT("card_present"), INTERAC_PRESENT("interac_present") }

class PaymentMethodDetails(val type: PaymentMethodType?)

data class Charge(
    val id: String,
    val amount: Long,
    val currency: String?,
    val status: String,
    val paymentMethodDetails: PaymentMethodDetails?,
    val calculatedStatementDescriptor: String?,
) {
    internal var amountRefunded: Long = 0
}

enum class PaymentIntentStatus { REQUIRES_PAYMENT_METHOD, REQUIRES_CONFIRMATION, REQUIRES_CAPTURE, PROCESSING, CANCELED, SUCCEEDED }

class PaymentIntent internal constructor(val id: String?, val amount: Long, val currency: String) {
    var status: PaymentIntentStatus = PaymentIntentStatus.REQUIRES_PAYMENT_METHOD
        internal set
    internal val chargeList = mutableListOf<Charge>()
    val charges: List<Charge> get() = chargeList.toList()
}

class Refund internal constructor(val id: String, val amount: Long, val chargeId: String, val status: String?, val failureReason: String?)

class RefundParameters private constructor(val chargeId: String, val amount: Long, val currency: String) {
    class Builder(private val chargeId: String, private val amount: Long, private val currency: String) {
        fun build() = RefundParameters(chargeId, amount, currency)
    }
}
