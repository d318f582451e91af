package com.dorterel.model

/** Where a payment or refund is: a step reached, or the step that failed and why. */
sealed class TransactionStatus {
    data class Step(val step: PaymentStep) : TransactionStatus()
    data class Failed(val step: PaymentStep, val error: LocalErrors, val message: String? = null) : TransactionStatus()
}
