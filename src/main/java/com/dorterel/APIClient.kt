package com.dorterel

import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenException
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider

/** The connection token and the location id that JS gets from the app's backend. */
object APIClient : ConnectionTokenProvider {
  var locationId: String = ""
  var connectionToken: String? = null

  override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
    val token = connectionToken
    if (token.isNullOrBlank()) {
      callback.onFailure(ConnectionTokenException("No connection token was set"))
    } else {
      callback.onSuccess(token)
    }
  }
}
