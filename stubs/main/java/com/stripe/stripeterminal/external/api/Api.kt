// Stand-in for the card-reader payment SDK (card readers are devices and the payment service is a
// server, neither here): simulated readers and payments with the members the app calls.
package com.stripe.stripeterminal.external.api

enum class ApiErrorType { API_CONNECTION_ERROR, API_ERROR, AUTHENTICATION_ERROR, CARD_ERROR, IDEMPOTENCY_ERROR, INVALID_REQUEST_ERROR, RATE_LIMIT_ERROR }

/** The payment service's error behind a failed call. */
class ApiError(val type: ApiErrorType, val message: String, val declineCode: String? = null)
