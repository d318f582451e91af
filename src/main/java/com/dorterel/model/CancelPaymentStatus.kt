/*
 * Enum that pairs each cancel-payment state with an upper-snake-case string name.
 */
package com.dorterel.model

import androidx.annotation.Keep

@Keep
enum class CancelPaymentStatus(val stringName: String) {
    NoPaymentIntent("NO_PAYMENT_INTENT"),
    CancelPaymentIntent("CANCEL_PAYMENT_INTENT"),
    CancelPaymentIntentFinished("CANCEL_PAYMENT_INTENT_FINISHED");
}
