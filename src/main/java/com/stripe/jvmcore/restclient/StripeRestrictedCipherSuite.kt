package com.stripe.jvmcore.restclient

import okhttp3.ConnectionSpec

/** TLS 1.2+ with only the restricted (strongest) cipher suites. */
object StripeRestrictedCipherSuite {
    val connectionSpec: ConnectionSpec = ConnectionSpec.RESTRICTED_TLS
}
