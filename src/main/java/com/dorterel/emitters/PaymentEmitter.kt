/*
 * Sends payment, capture, refund and cancellation progress to JavaScript; each status type is a
 * sealed class, so its when covers every case without an else.
 */
package com.dorterel.emitters

import com.dorterel.model.CancelStatus
import com.dorterel.model.TransactionStatus
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableNativeArray

object PaymentEmitter : Emitter() {
    /**
     * A Step sends only step; a Failed sends the error fields, the step it failed at and failed
     * true. The event is named onPaymentStep.
     */
    fun onSwitchPaymentStep(status: TransactionStatus) = emit("onPaymentStep", when (status) {
        is TransactionStatus.Step -> Arguments.createMap().apply { putString("step", status.step.stringName) }
        is TransactionStatus.Failed -> error(status.error, status.message).apply {
            putString("step", status.step.stringName)
            putBoolean("failed", true)
        }
    })

    fun onCapture(paymentIntentId: String, charges: WritableNativeArray) = emit("onCapture", Arguments.createMap().apply {
        putString("paymentIntentId", paymentIntentId)
        putArray("charges", charges)
    })

    fun onRefund(paymentIntentId: String) =
        emit("onRefund", Arguments.createMap().apply { putString("paymentIntentId", paymentIntentId) })

    /**
     * Same shape as onPaymentStep, but the step goes under status.
     */
    fun onCancelStatusChanged(status: CancelStatus) = emit("onCancelStatusChanged", when (status) {
        is CancelStatus.Step -> Arguments.createMap().apply { putString("status", status.step.stringName) }
        is CancelStatus.Failed -> error(status.error, status.message).apply {
            putString("status", status.step.stringName)
            putBoolean("failed", true)
        }
    })
}
