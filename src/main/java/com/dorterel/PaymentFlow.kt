/*
 * Runs card-present payments and refunds through the Stripe Terminal SDK as chains of asynchronous
 * callbacks, reporting each stage and failure to PaymentEmitter. A payment goes from retrieving
 * the intent to collecting a payment method, then confirming it, then reporting the capture. A
 * refund goes from retrieving the intent to validating its first charge, then collecting the
 * refund payment method, then confirming the refund. Both flows share the singleton's
 * collectingTask and paymentIntent, so only one flow is tracked at a time and the cancel methods
 * act on whichever flow last set them.
 */
package com.dorterel

import com.dorterel.emitters.PaymentEmitter
import com.dorterel.model.CancelPaymentStatus
import com.dorterel.model.CancelStatus
import com.dorterel.model.LocalErrors
import com.dorterel.model.PaymentStep
import com.dorterel.model.TransactionStatus
import com.dorterel.utils.Converters
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.api.ApiErrorType
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.RefundCallback
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Refund
import com.stripe.stripeterminal.external.models.RefundParameters
import com.stripe.stripeterminal.external.models.TerminalException

object PaymentFlow {

  /**
   * The running collect task, kept so it can be cancelled. Collect and refund callbacks reset it to
   * null when they finish.
   */
  private var collectingTask: Cancelable? = null
  /**
   * The intent last handed to payment collection or refund collection; it is assigned in those two
   * places only and is not reset to null afterwards.
   */
  private var paymentIntent: PaymentIntent? = null

  /**
   * Requires a connected reader; without one it reports a RetrievePayment failure and makes no SDK
   * call.
   */
  fun startPaymentFlow(paymentIntentToken: String) {
    if (TerminalDiscovery.getConnectedReader() == null) {
      onSwitchPaymentStep(
        TransactionStatus.Failed(
          PaymentStep.RetrievePayment,
          LocalErrors.NOT_CONNECTED_TO_READER
        )
      )
      return
    }

    onSwitchPaymentStep(TransactionStatus.Step(PaymentStep.RetrievePayment))
    Terminal.getInstance().retrievePaymentIntent(
      clientSecret = paymentIntentToken,
      callback = createCallback {
        // A retrieval failure leaves both shared fields untouched, so an earlier intent can still
        // be the target of cancelPayment.
        onSuccess = { intent -> collectPaymentMethod(intent) }
        onFailure = { e ->
          onSwitchPaymentStep(
            TransactionStatus.Failed(
              PaymentStep.RetrievePayment,
              Converters.fromStripeToLocalError(e.errorCode),
              e.errorMessage
            )
          )
        }
      }
    )
  }

  private fun collectPaymentMethod(paymentIntent: PaymentIntent) {
    onSwitchPaymentStep(TransactionStatus.Step(PaymentStep.CollectPaymentMethod))
    // Stored before the SDK call so that cancelPayment during collection finds an intent.
    this.paymentIntent = paymentIntent

    // The returned Cancelable is what cancelPayment and cancelRefund cancel while collection is
    // running.
    collectingTask = Terminal.getInstance().collectPaymentMethod(
      paymentIntent = paymentIntent,
      callback = createCallback {
        // The finished task is dropped, so a later cancelPayment cancels the intent instead.
        onSuccess = { intentWithPaymentMethod ->
          collectingTask = null
          processPayment(intentWithPaymentMethod)
        }
        // The intent is cancelled and the collect failure is reported separately; the cancel
        // outcome arrives later through onCancelStatusChanged, not as a payment step.
        onFailure = { e ->
          collectingTask = null
          cancelPaymentIntent()
          onSwitchPaymentStep(
            TransactionStatus.Failed(
              PaymentStep.CollectPaymentMethod,
              Converters.fromStripeToLocalError(e.errorCode),
              e.errorMessage
            )
          )
        }
      }
    )
  }

  /**
   * Confirms the intent that now carries a payment method; unlike a collect failure, a confirm
   * failure does not cancel the intent.
   */
  private fun processPayment(paymentIntent: PaymentIntent) {
    onSwitchPaymentStep(TransactionStatus.Step(PaymentStep.ProcessPayment))
    Terminal.getInstance().confirmPaymentIntent(
      paymentIntent = paymentIntent,
      callback = createCallback {
        onSuccess = { captureCallback(it) }
        onFailure = { e ->
          onSwitchPaymentStep(
            TransactionStatus.Failed(
              PaymentStep.ProcessPayment,
              Converters.fromStripeToLocalError(e.errorCode),
              e.errorMessage
            )
          )
        }
      }
    )
  }

  /**
   * A missing intent id is reported as "unknown", and the charges are converted to DTOs before
   * emitting.
   */
  private fun captureCallback(confirmedPaymentIntent: PaymentIntent) {
    PaymentEmitter.onCapture(confirmedPaymentIntent.id ?: "unknown", Converters.fromChargesToChargesDto(confirmedPaymentIntent.charges))
  }

  /**
   * The CancelPayment step is emitted even when there is no stored intent, in which case nothing
   * else is emitted.
   */
  fun cancelPayment() {
    onSwitchPaymentStep(TransactionStatus.Step(PaymentStep.CancelPayment))
    if (paymentIntent == null) {
      return
    }
    // A running collection is cancelled first; otherwise the intent itself is cancelled.
    collectingTask?.cancel(object : Callback {
      // Success only clears the task; no cancel status is emitted and the intent itself is not
      // cancelled on this path.
      override fun onSuccess() { collectingTask = null }
      override fun onFailure(e: TerminalException) {
        PaymentEmitter.onCancelStatusChanged(
          CancelStatus.Failed(
            CancelPaymentStatus.CancelPaymentIntent,
            Converters.fromStripeToLocalError(e.errorCode),
            e.errorMessage
          )
        )
      }
    }) ?: cancelPaymentIntent()
  }
  /**
   * Maps a refund-related API error to a local code, checking in order: decline code, card error
   * type, then the message of an invalid-request error. Both message patterns are anchored at the
   * start and case-insensitive, so "refund amount 500 is greater than the charge" gives
   * REFUND_AMOUNT_ERROR. Null tells callers to fall back to Converters.
   */
  private fun resolveDeclineDetails(exception: TerminalException): LocalErrors? {
        val options = setOf(RegexOption.IGNORE_CASE)

        val errorDetails = exception.apiError

        // Checked first, so this decline code wins even when the error type is also CARD_ERROR.
        if (errorDetails?.declineCode == "charge_already_refunded") {
          return LocalErrors.ALREADY_REFUNDED
        }

        if (errorDetails?.type == ApiErrorType.CARD_ERROR) {
          return LocalErrors.REFUND_WRONG_CARD
        }

        if (errorDetails?.type == ApiErrorType.INVALID_REQUEST_ERROR) {
          val rawMessage = errorDetails.message

          val exceededAmountPattern = Regex("^Refund amount \\S+ is greater than", options)
          val alreadyRefundedPattern = Regex("^Charge \\S+ has already been refunded", options)

          when {
            exceededAmountPattern.containsMatchIn(rawMessage) ->
              return LocalErrors.REFUND_AMOUNT_ERROR

            alreadyRefundedPattern.containsMatchIn(rawMessage) ->
              return LocalErrors.ALREADY_REFUNDED

            else -> return null
          }
        }

        return null

  }


    /**
     * Fixed text for three local codes; null for every other code, which lets callers fall back to
     * the SDK message with ?:.
     */
    private fun getCustomErrorMessage(errorCode: LocalErrors): String? {
      return when (errorCode) {
        LocalErrors.REFUND_CHARGE_ID_MISSING -> "Charge is not found"
        LocalErrors.REFUND_CURRENCY_MISMATCH -> "Wrong currency"
        LocalErrors.REFUND_PENDING_OR_FAILED -> "Refund pending or unsuccessful"
        else -> null
      }
    }

    /**
     * Only the first charge is checked. Currency is compared before the charge id, so an intent
     * with no charges has a null currency and reports REFUND_CURRENCY_MISMATCH rather than
     * REFUND_CHARGE_ID_MISSING.
     */
    private fun collectRefundPaymentMethod(targetIntent: PaymentIntent, refundAmount: Double, currency: String) {
    val step = PaymentStep.RefundPayment
    onSwitchPaymentStep(TransactionStatus.Step(step))

    val sourceCharge = targetIntent.charges.firstOrNull()
    val chargeId = sourceCharge?.id
    val chargeCurrency = sourceCharge?.currency?.lowercase()

    if (chargeCurrency != currency.lowercase()) {
      val errorCode = LocalErrors.REFUND_CURRENCY_MISMATCH
      onSwitchPaymentStep(
        TransactionStatus.Failed(
          step,
          errorCode,
          getCustomErrorMessage(errorCode)
        )
      )
      return
    }

    if (chargeId == null) {
      val errorCode = LocalErrors.REFUND_CHARGE_ID_MISSING
      onSwitchPaymentStep(
        TransactionStatus.Failed(
          step,
          errorCode,
          getCustomErrorMessage(errorCode)
        )
      )
      return
    }

    // toLong truncates toward zero, so an amount of 1050.9 is sent as 1050.
    val refundParams = RefundParameters.Builder(
      chargeId,
      refundAmount.toLong(),
      currency
    ).build()

    // Replaced only after validation passes; a rejected refund leaves the previous intent stored.
    paymentIntent = targetIntent

    // Shared with the payment flow, so cancelPayment would also cancel this refund collection.
    collectingTask = Terminal.getInstance().collectRefundPaymentMethod(
      refundParams,
      callback = object : Callback {
        override fun onSuccess() {
          // collectingTask still holds the finished collect task until this confirmation reports
          // back.
          Terminal.getInstance().confirmRefund(object : RefundCallback {
            override fun onSuccess(refund: Refund) {
              collectingTask = null
              // Any status other than "succeeded" is reported as REFUND_PENDING_OR_FAILED,
              // preferring the refund's failureReason over the fixed text.
              if (refund.status == "succeeded") {
                PaymentEmitter.onRefund(targetIntent.id ?: "unknown")
              } else {
                val errorCode = LocalErrors.REFUND_PENDING_OR_FAILED
                onSwitchPaymentStep(
                  TransactionStatus.Failed(
                    PaymentStep.RefundPayment,
                    errorCode,
                    refund.failureReason ?: getCustomErrorMessage(errorCode)
                  )
                )
              }
            }

            override fun onFailure(e: TerminalException) {
              // The specific API mapping is tried before the generic converter, and the fixed
              // message before the SDK message.
              val finalErrorCode = resolveDeclineDetails(e) ?: Converters.fromStripeToLocalError(e.errorCode)

              collectingTask = null
              onSwitchPaymentStep(
                TransactionStatus.Failed(
                  PaymentStep.RefundPayment,
                  finalErrorCode,
                  getCustomErrorMessage(finalErrorCode) ?: e.errorMessage
                )
              )
            }
          })
        }

        // A collect failure is resolved and reported the same way as a confirm failure.
        override fun onFailure(e: TerminalException) {
          val finalErrorCode = resolveDeclineDetails(e) ?: Converters.fromStripeToLocalError(e.errorCode)

          collectingTask = null
          onSwitchPaymentStep(
            TransactionStatus.Failed(
              PaymentStep.RefundPayment,
              finalErrorCode,
              getCustomErrorMessage(finalErrorCode) ?: e.errorMessage
            )
          )
        }
      }
    )
  }

    /**
     * Checks only that Terminal is initialized; unlike startPaymentFlow, it does not check for a
     * connected reader.
     */
    fun refundPayment(paymentIntentToken: String, amount: Double, currency: String) {
    if (!Terminal.isInitialized()) {
      onSwitchPaymentStep(TransactionStatus.Failed(PaymentStep.RetrievePayment, LocalErrors.TERMINAL_NOT_INITIALIZED))
      return
    }
    onSwitchPaymentStep(TransactionStatus.Step(PaymentStep.RetrievePayment))
    Terminal.getInstance().retrievePaymentIntent(
      clientSecret = paymentIntentToken,
      callback = createCallback {
        onSuccess = { intentToRefund ->
          collectRefundPaymentMethod(intentToRefund, amount, currency)
        }
        // Retrieval errors also go through resolveDeclineDetails, so API errors map to
        // refund-specific codes here too.
        onFailure = { e ->
            val finalErrorCode = PaymentFlow.resolveDeclineDetails(e) ?: Converters.fromStripeToLocalError(e.errorCode)
            onSwitchPaymentStep(TransactionStatus.Failed(
              PaymentStep.RetrievePayment,
              finalErrorCode,
              PaymentFlow.getCustomErrorMessage(finalErrorCode) ?: e.errorMessage
            ))
        }
      }
    )
  }
  /**
   * With no running task this reports CANCELED with a null message, since getCustomErrorMessage
   * has no text for that code.
   */
  fun cancelRefund() {
    val step = PaymentStep.CancelRefund
    onSwitchPaymentStep(TransactionStatus.Step(step))
    if (collectingTask == null) {
      onSwitchPaymentStep(TransactionStatus.Failed(step, LocalErrors.CANCELED, PaymentFlow.getCustomErrorMessage(LocalErrors.CANCELED)))
      return
    }
    collectingTask?.cancel(object : Callback {
      // A successful cancel clears the task and emits nothing more.
      override fun onSuccess() { collectingTask = null }
      override fun onFailure(e: TerminalException) {
        // A cancel failure is reported as REFUND_PENDING_OR_FAILED, using the SDK's message.
        onSwitchPaymentStep(TransactionStatus.Failed(PaymentStep.CancelRefund, LocalErrors.REFUND_PENDING_OR_FAILED, e.errorMessage))
      }
    })
  }

  /**
   * Results go to the cancel-status channel, not the payment-step channel; with no stored intent
   * it reports NO_PAYMENT_INTENT.
   */
  private fun cancelPaymentIntent() {
    paymentIntent.let {
      if (it != null) {
        Terminal.getInstance().cancelPaymentIntent(
          paymentIntent = it,
          callback = createCallback {
            onSuccess = {
              PaymentEmitter.onCancelStatusChanged(CancelStatus.Step(CancelPaymentStatus.CancelPaymentIntentFinished))
            }
            onFailure = { e ->
              PaymentEmitter.onCancelStatusChanged(
                CancelStatus.Failed(
                  CancelPaymentStatus.CancelPaymentIntent,
                  Converters.fromStripeToLocalError(e.errorCode),
                  e.errorMessage
                )
              )
            }
          }
        )
      } else {
        PaymentEmitter.onCancelStatusChanged(CancelStatus.Failed(CancelPaymentStatus.CancelPaymentIntent, LocalErrors.NO_PAYMENT_INTENT))
      }
    }
  }

  /**
   * The single path through which every payment and refund step reaches PaymentEmitter.
   */
  private fun onSwitchPaymentStep(status: TransactionStatus) {
    PaymentEmitter.onSwitchPaymentStep(status)
  }

  /**
   * The block runs against a fresh builder and must set both onSuccess and onFailure. build does
   * not read them, so an unset handler throws UninitializedPropertyAccessException only when the
   * SDK calls that path.
   */
  private fun createCallback(block: CallbackBuilder.() -> Unit): PaymentIntentCallback {
    return CallbackBuilder().apply(block).build()
  }

  /**
   * The public var properties wrap lateinit fields so that call sites can assign handlers with
   * property syntax inside createCallback.
   */
  private class CallbackBuilder {
    private lateinit var builderOnSuccess: (PaymentIntent) -> Unit
    var onSuccess: (PaymentIntent) -> Unit
      get() = builderOnSuccess
      set(value) { builderOnSuccess = value }

    private lateinit var builderOnFailure: (TerminalException) -> Unit
    var onFailure: (TerminalException) -> Unit
      get() = builderOnFailure
      set(value) { builderOnFailure = value }

    /**
     * The returned object reads the builder's fields at call time and forwards each SDK result to
     * the matching lambda.
     */
    fun build(): PaymentIntentCallback {
      return object : PaymentIntentCallback {
        override fun onSuccess(paymentIntent: PaymentIntent) {
          builderOnSuccess(paymentIntent)
        }

        override fun onFailure(e: TerminalException) {
          builderOnFailure(e)
        }
      }
    }
  }
}
