/*
 * Enum of payment steps, from reader not connected through collecting and processing a payment to
 * cancelling and refunding, each paired with an upper-snake-case string name.
 */
package com.dorterel.model

import androidx.annotation.Keep

@Keep
enum class PaymentStep(val stringName: String) {
    ReaderNotConnected("READER_NOT_CONNECTED"),
    RetrievePayment("RETRIEVE_PAYMENT"),
    CollectPaymentMethod("COLLECT_PAYMENT_METHOD"),
    ProcessPayment("PROCESS_PAYMENT"),
    RequestPaymentInput("REQUEST_PAYMENT_INPUT"),
    CancelPayment("CANCEL_PAYMENT"),
    RefundPayment("REFUND_PAYMENT"),
    CancelRefund("CANCEL_REFUND")
}
