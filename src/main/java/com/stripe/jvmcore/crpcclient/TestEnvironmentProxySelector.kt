package com.stripe.jvmcore.crpcclient

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Connects directly, unless a test environment names an HTTP proxy in the system property
 * "jvmcore.test.proxy" (host:port); then every request goes through it.
 */
object TestEnvironmentProxySelector : ProxySelector() {
    const val PROPERTY = "jvmcore.test.proxy"

    override fun select(uri: URI?): List<Proxy> {
        val setting = System.getProperty(PROPERTY)?.takeIf { it.contains(':') } ?: return listOf(Proxy.NO_PROXY)
        val host = setting.substringBeforeLast(':')
        val port = setting.substringAfterLast(':').toIntOrNull() ?: return listOf(Proxy.NO_PROXY)
        return listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port)))
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
}
