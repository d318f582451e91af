package com.dorterel

import com.dorterel.emitters.GeneralEmitter
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.PaymentStatus

/**
 * Forwards SDK-wide connection and payment status transitions to GeneralEmitter; one new instance
 * is passed to Terminal.initTerminal during initialize.
 */
class TerminalEventListener : TerminalListener {
  /**
   * A distinct [com.stripe.stripeterminal.external.models.ConnectionStatus] representing a connection
   * status transition.
   *
   * @param status A [com.stripe.stripeterminal.external.models.ConnectionStatus] describing the
   *     current Terminal connection status.
   */
  override fun onConnectionStatusChange(status: ConnectionStatus) {
    GeneralEmitter.onConnectionStatusChange(status)
  }

  /**
   * A distinct [com.stripe.stripeterminal.external.models.PaymentStatus] representing a payment
   * status transition.
   *
   * @param status A [com.stripe.stripeterminal.external.models.PaymentStatus] describing the
   *     payment status transition.
   */
  override fun onPaymentStatusChange(status: PaymentStatus) {
    GeneralEmitter.onPaymentStatusChange(status)
  }
}
