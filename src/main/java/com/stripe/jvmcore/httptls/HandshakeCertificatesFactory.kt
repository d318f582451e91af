package com.stripe.jvmcore.httptls

import java.security.cert.X509Certificate
import okhttp3.tls.HandshakeCertificates

/** Makes the TLS trust the SDK's client uses: the platform's CAs and any extra trusted certificates. */
open class HandshakeCertificatesFactory(
    val trustedCertificates: List<X509Certificate> = emptyList(),
    private val includePlatformCertificates: Boolean = true,
) {
    open fun create(): HandshakeCertificates = HandshakeCertificates.Builder().apply {
        if (includePlatformCertificates) addPlatformTrustedCertificates()
        trustedCertificates.forEach { addTrustedCertificate(it) }
    }.build()

    companion object {
        /** The SDK's own trust: the platform's CAs only. */
        val DEFAULT = HandshakeCertificatesFactory()
    }
}
