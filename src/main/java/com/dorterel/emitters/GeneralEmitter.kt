/*
 * Sends lifecycle, connection-status and payment-status events to JavaScript, plus reader display
 * outcomes. A display outcome payload always carries a state and adds error fields only on
 * failure.
 */
package com.dorterel.emitters

import com.dorterel.model.LocalErrors
import com.facebook.react.bridge.Arguments
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.PaymentStatus

object GeneralEmitter : Emitter() {
    fun onInitialized() = emit("onInitialized")

    /**
     * Both status events send the enum constant's name as a string, so JS compares names, not
     * ordinals.
     */
    fun onConnectionStatusChange(status: ConnectionStatus) =
        emit("onConnectionStatusChange", Arguments.createMap().apply { putString("status", status.name) })

    fun onPaymentStatusChange(status: PaymentStatus) =
        emit("onPaymentStatusChange", Arguments.createMap().apply { putString("status", status.name) })

    /** The reader's display was set or cleared, or failed to be (error). */
    fun onReaderDisplay(state: String, error: LocalErrors?, message: String?) =
        emit("onReaderDisplay", (if (error != null) error(error, message) else Arguments.createMap()).apply { putString("state", state) })
}
