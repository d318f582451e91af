/*
 * Supplies one shared OkHttpClient, built on first request from a handshake certificate set, the
 * injected interceptors and an optional event listener factory. Builder steps run in order, so
 * later settings override earlier ones: the connect timeout ends at 10 seconds, not 30. When
 * isCotsIncluded is true, certificate pinning and a restricted connection spec are added too.
 */
package com.stripe.jvmcore.client

import com.fullstory.FS
import com.stripe.jvmcore.crpcclient.TestEnvironmentProxySelector
import com.stripe.jvmcore.httptls.HandshakeCertificatesFactory
import com.stripe.jvmcore.restclient.StripeCertificatePinner
import com.stripe.jvmcore.restclient.StripeRestrictedCipherSuite
import java.util.Optional
import java.util.concurrent.TimeUnit
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.OkHttpClient

class DefaultOkHttpClientProvider(
    private val interceptors: Set<Interceptor>,
    private val isCotsIncluded: Boolean,
    private val eventListenerFactory: Optional<EventListener.Factory>,
    private val certificatesFactory: HandshakeCertificatesFactory,
) : OkHttpClientProvider {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls to get build only one
     * client.
     */
    private val client: OkHttpClient by
            lazy { // lazy so we don't make a handshake certificates object until needed
                val certificates = certificatesFactory.create()

                // The FS hook is applied to the builder before any injected interceptor is added.
                OkHttpClient.Builder()
                    .apply { FS.okhttp_addInterceptors(this) }
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .callTimeout(30, TimeUnit.SECONDS)
                    .sslSocketFactory(
                        sslSocketFactory = certificates.sslSocketFactory(),
                        trustManager = certificates.trustManager,
                    )
                    .apply {
                        // Interceptors are added in the set's iteration order, which becomes their
                        // call order.
                        interceptors.forEach {
                            addInterceptor(it)
                        }
                        eventListenerFactory.ifPresent { factory ->
                            eventListenerFactory(factory)
                        }
                        // Overrides the 30-second connect timeout set above, while read and call
                        // timeouts stay at 30.
                        connectTimeout(10, TimeUnit.SECONDS)
                        proxySelector(TestEnvironmentProxySelector)

                        // connectionSpecs replaces the default list, so only the restricted spec's
                        // TLS settings are allowed.
                        if (isCotsIncluded) {
                            certificatePinner(StripeCertificatePinner.certificatePinner)
                            connectionSpecs(listOf(StripeRestrictedCipherSuite.connectionSpec))
                        }
                    }
                    .build()
            }

    /**
     * Every call returns the same instance, so all callers share its connection pool.
     */
    override fun get(): OkHttpClient = client
}
