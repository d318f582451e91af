package com.dorterel.model

/** Where cancelling a payment is: a step reached, or the step that failed and why. */
sealed class CancelStatus {
    data class Step(val step: CancelPaymentStatus) : CancelStatus()
    data class Failed(val step: CancelPaymentStatus, val error: LocalErrors, val message: String? = null) : CancelStatus()
}
