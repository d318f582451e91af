package com.stripe.jvmcore.restclient

import com.stripe.jvmcore.httptls.HandshakeCertificatesFactory
import okhttp3.CertificatePinner

/** Pins the SDK's connections to the certificates its default trust adds (none beyond the platform's). */
object StripeCertificatePinner {
    const val PINNED_HOSTS = "**"

    val certificatePinner: CertificatePinner = CertificatePinner.Builder().apply {
        HandshakeCertificatesFactory.DEFAULT.trustedCertificates.forEach { add(PINNED_HOSTS, CertificatePinner.pin(it)) }
    }.build()
}
