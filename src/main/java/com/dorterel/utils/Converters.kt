/*
 * Converts Stripe Terminal SDK objects into React Native bridge values and into the module's own
 * model types, so the data can reach the JavaScript side. Reader data takes two steps. First,
 * fromReaderToReaderWithDefaults fills missing fields with fallbacks and maps the device type.
 * Then fromReaderToNativeMap flattens the result into a map, and fromConnectedReaderToNativeMap
 * chains both under a "connectedReader" key. Charges, software updates, a boolean status and
 * tap-to-pay support each become a map or array built with Arguments, while SDK error codes are
 * folded into LocalErrors. Nullable inputs yield null maps, or an empty array for charges.
 */
package com.dorterel.utils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.dorterel.model.LocalErrors
import com.dorterel.model.ReaderType
import com.dorterel.model.ReadersWithDefaults
import com.dorterel.model.T2PSupport
import com.stripe.stripeterminal.external.models.Charge
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.TerminalErrorCode

object Converters {

    /**
     * Maps the charge's payment method type name to the camel-case label used in the output, so
     * "card_present" becomes "cardPresent". Any other name, including null, gives "N/A".
     */
    private fun fromChargePaymentMethodDetailsTypeNameToPaymentType(
        typeName: String?
    ): String {
        return when(typeName) {
            "card_present" -> "cardPresent"
            "interac_present" -> "interacPresent"
            else -> "N/A"
        }
    }

    /**
     * Builds one map per charge, in list order, holding the id, status, mapped payment type,
     * currency and statement descriptor, plus the charge's toString() text under
     * "originalDataAsString". A null list returns an empty array rather than null, so callers get
     * an array in both cases.
     */
    fun fromChargesToChargesDto(charges: List<Charge>?): WritableNativeArray {
        return if(charges!=null) {
            Arguments.makeNativeArray(
                charges.map {
                    // Safe calls let a charge with no payment method details pass null into the
                    // type mapper, which turns it into "N/A".
                    val typeName = it.paymentMethodDetails?.type?.typeName
                    mapOf(
                        "stripeId" to it.id,
                        "status" to it.status,
                        "paymentMethodType" to fromChargePaymentMethodDetailsTypeNameToPaymentType(typeName),
                        "currency" to it.currency,
                        "calculatedStatementDescriptor" to it.calculatedStatementDescriptor,
                        "originalDataAsString" to it.toString(),
                    )
                }
            )
        } else {
            Arguments.makeNativeArray(listOf<Any>())
        }
    }

    /**
     * Replaces a missing serial number with "N/A" and a missing battery level with 1.0f. The
     * software version passes through unchanged and may stay null.
     */
    fun fromReaderToReaderWithDefaults(reader: Reader): ReadersWithDefaults {
        return ReadersWithDefaults(
            serialNumber = reader.serialNumber ?: "N/A",
            batteryLevel = reader.batteryLevel ?: 1.0f,
            deviceSoftwareVersion = reader.softwareVersion,
            deviceType = getDeviceTypeString(reader.deviceType).stringName
        )
    }

    /**
     * Null input returns null instead of an empty map. Otherwise the four fields are copied under
     * keys that match the ReadersWithDefaults property names.
     */
    fun fromReaderToNativeMap(from: ReadersWithDefaults?): WritableNativeMap? {
        return if(from!=null) {
            Arguments.makeNativeMap(
                mapOf(
                    "serialNumber" to from.serialNumber,
                    "batteryLevel" to from.batteryLevel,
                    "deviceSoftwareVersion" to from.deviceSoftwareVersion,
                    "deviceType" to from.deviceType
                )
            )
        } else {
            null
        }
    }

    /**
     * Wraps the reader map in an outer map under "connectedReader", so a reader with serial "X"
     * yields {connectedReader: {serialNumber: "X", ...}}. A null reader returns null without
     * calling either converter.
     */
    fun fromConnectedReaderToNativeMap(from: Reader?): WritableNativeMap? {
        return if(from!=null) {
            Arguments.makeNativeMap(
                mapOf(
                    "connectedReader" to fromReaderToNativeMap(
                        fromReaderToReaderWithDefaults(from)
                    )
                )
            )
        } else {
            null
        }
    }

    /**
     * Reports the three update-kind flags and the version, and sends the duration estimate as its
     * description string rather than as the estimate object itself. Null input gives null.
     */
    fun fromReaderSoftwareUpdateToNativeMap(from: ReaderSoftwareUpdate?): WritableNativeMap? {
        return if(from!=null) {
            Arguments.makeNativeMap(
                mapOf(
                    "hasFirmwareUpdate" to from.hasFirmwareUpdate(),
                    "hasConfigUpdate" to from.hasConfigUpdate(),
                    "hasKeyUpdate" to from.hasKeyUpdate(),
                    "version" to from.version,
                    "timeEstimate" to from.durationEstimate.description,
                )
            )
        } else {
            null
        }
    }

    /**
     * Wraps a single boolean under the "status" key, so the caller receives an object rather than
     * a bare value.
     */
    fun fromBLTToNativeMap(status: Boolean): WritableNativeMap {
        return Arguments.makeNativeMap(
            mapOf(
                "status" to status
            )
        )
    }

    /**
     * Translates the SDK device type to ReaderType. Any device type not listed here falls to
     * OTHER, whose stringName then becomes the reader's deviceType.
     */
    private fun getDeviceTypeString(
        deviceType: DeviceType
    ): ReaderType {
        return when(deviceType) {
            DeviceType.CHIPPER_2X -> {
                ReaderType.CHIPPER_2X
            }
            DeviceType.TAP_TO_PAY_DEVICE -> {
                ReaderType.TAP_TO_PAY_DEVICE
            }
            DeviceType.STRIPE_M2 -> {
                ReaderType.STRIPE_M2
            }
            DeviceType.WISEPAD_3 -> {
                ReaderType.WISE_PAD_3
            }
            DeviceType.WISEPOS_E -> {
                ReaderType.WISE_POS_E
            }
            else -> {
                ReaderType.OTHER
            }
        }
    }

    /**
     * Sends the error as its error code's toString() text, or null when there is no error or no
     * code, so JavaScript sees a string instead of an SDK object.
     */
    fun fromT2PSupportStatusToNativeMap(from: T2PSupport): WritableNativeMap {
        return Arguments.makeNativeMap(
            mapOf(
                "isSupported" to from.isSupported,
                "error" to from.error?.errorCode?.toString()
            )
        )
    }

    /**
     * Maps each listed SDK error code to a LocalErrors value, sometimes under a different name.
     * Several codes collapse onto one value: ANDROID_API_LEVEL_ERROR and
     * TAP_TO_PAY_UNSUPPORTED_ANDROID_VERSION both become UNSUPPORTED_ANDROID_VERSION. Any code not
     * listed returns OTHER.
     */
    fun fromStripeToLocalError(
        errorCode: TerminalErrorCode
    ): LocalErrors {
        return when(errorCode) {
            TerminalErrorCode.ALREADY_CONNECTED_TO_READER -> LocalErrors.ALREADY_CONNECTED_TO_READER
            TerminalErrorCode.CANCELED -> LocalErrors.CANCELED
            TerminalErrorCode.BLUETOOTH_DISCONNECTED -> LocalErrors.BLUETOOTH_DISCONNECTED
            TerminalErrorCode.BLUETOOTH_ERROR -> LocalErrors.BLUETOOTH_ERROR
            TerminalErrorCode.BLUETOOTH_LOW_ENERGY_UNSUPPORTED -> LocalErrors.BLUETOOTH_LOW_ENERGY_UNSUPPORTED
            TerminalErrorCode.BLUETOOTH_PERMISSION_DENIED -> LocalErrors.BLUETOOTH_PERMISSION_DENIED
            TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT -> LocalErrors.BLUETOOTH_SCAN_TIMED_OUT
            TerminalErrorCode.CANCEL_FAILED -> LocalErrors.CANCEL_FAILED
            TerminalErrorCode.CARD_INSERT_NOT_READ -> LocalErrors.CARD_INSERT_NOT_READ
            TerminalErrorCode.CARD_READ_TIMED_OUT -> LocalErrors.CARD_READ_TIMED_OUT
            TerminalErrorCode.CARD_REMOVED -> LocalErrors.CARD_REMOVED
            TerminalErrorCode.CARD_SWIPE_NOT_READ -> LocalErrors.CARD_SWIPE_NOT_READ
            TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR -> LocalErrors.CONNECTION_TOKEN_PROVIDER_ERROR
            TerminalErrorCode.INVALID_CLIENT_SECRET -> LocalErrors.INVALID_CLIENT_SECRET
            TerminalErrorCode.LOCATION_SERVICES_DISABLED -> LocalErrors.LOCATION_SERVICES_DISABLED
            TerminalErrorCode.NOT_CONNECTED_TO_READER -> LocalErrors.NOT_CONNECTED_TO_READER
            // Decline and confirm failures map to local values renamed with PAYMENT_ and PROCESS_
            // prefixes, so the names on each side do not match here.
            TerminalErrorCode.DECLINED_BY_READER -> LocalErrors.PAYMENT_DECLINED_BY_READER
            TerminalErrorCode.DECLINED_BY_STRIPE_API -> LocalErrors.PAYMENT_DECLINED_BY_STRIPE_API
            TerminalErrorCode.CONFIRM_INVALID_PAYMENT_INTENT -> LocalErrors.PROCESS_INVALID_PAYMENT_INTENT
            TerminalErrorCode.READER_BUSY -> LocalErrors.READER_BUSY
            TerminalErrorCode.READER_COMMUNICATION_ERROR -> LocalErrors.READER_COMMUNICATION_ERROR
            TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED -> LocalErrors.READER_SOFTWARE_UPDATE_FAILED
            TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_BATTERY_LOW -> LocalErrors.READER_SOFTWARE_UPDATE_FAILED_BATTERY_LOW
            TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_INTERRUPTED -> LocalErrors.READER_SOFTWARE_UPDATE_FAILED_INTERRUPTED
            TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_READER_ERROR -> LocalErrors.READER_SOFTWARE_UPDATE_FAILED_READER_ERROR
            TerminalErrorCode.READER_SOFTWARE_UPDATE_FAILED_SERVER_ERROR -> LocalErrors.READER_SOFTWARE_UPDATE_FAILED_SERVER_ERROR
            TerminalErrorCode.REQUEST_TIMED_OUT -> LocalErrors.REQUEST_TIMED_OUT
            TerminalErrorCode.SESSION_EXPIRED -> LocalErrors.SESSION_EXPIRED
            TerminalErrorCode.STRIPE_API_ERROR -> LocalErrors.STRIPE_API_ERROR
            TerminalErrorCode.STRIPE_API_RESPONSE_DECODING_ERROR -> LocalErrors.STRIPE_API_RESPONSE_DECODING_ERROR
            TerminalErrorCode.UNEXPECTED_SDK_ERROR -> LocalErrors.UNEXPECTED_SDK_ERROR
            // UNSUPPORTED_OPERATION maps to OTHER explicitly, which gives the same result as the
            // else branch.
            TerminalErrorCode.UNSUPPORTED_OPERATION -> LocalErrors.OTHER
            TerminalErrorCode.UNSUPPORTED_SDK -> LocalErrors.UNSUPPORTED_SDK
            TerminalErrorCode.UNSUPPORTED_READER_VERSION -> LocalErrors.UNSUPPORTED_READER_VERSION
            TerminalErrorCode.ANDROID_API_LEVEL_ERROR -> LocalErrors.UNSUPPORTED_ANDROID_VERSION
            // Tap-to-pay codes map to differently named local values: the missing library becomes
            // GMS_UNAVAILABLE and an unsupported device becomes TAP_TO_PAY_UNAVAILABLE.
            TerminalErrorCode.TAP_TO_PAY_LIBRARY_NOT_INCLUDED -> LocalErrors.GMS_UNAVAILABLE
            TerminalErrorCode.TAP_TO_PAY_NFC_DISABLED -> LocalErrors.NFC_DISABLED
            TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_ANDROID_VERSION -> LocalErrors.UNSUPPORTED_ANDROID_VERSION
            TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_DEVICE -> LocalErrors.TAP_TO_PAY_UNAVAILABLE
            else -> LocalErrors.OTHER
        }
    }
}
