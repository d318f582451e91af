/*
 * Sends discovery and connection events to JavaScript; every failure payload carries the
 * errorCode, error and message fields built by Emitter.error.
 */
package com.dorterel.emitters

import com.dorterel.TerminalDiscovery
import com.dorterel.model.LocalErrors
import com.dorterel.utils.Converters
import com.facebook.react.bridge.Arguments
import com.stripe.stripeterminal.external.models.Reader

object DiscoveryEmitter : Emitter() {
    fun onPerformDiscovery() = emit("onPerformDiscovery")

    fun onUpdateDiscoveredReaders(readers: List<Reader>) = emit("onUpdateDiscoveredReaders", Arguments.createMap().apply {
        // Each reader is first given defaults and then turned into a map, all under readers; an
        // empty list sends an empty array.
        putArray("readers", Arguments.makeNativeArray(readers.map { Converters.fromReaderToNativeMap(Converters.fromReaderToReaderWithDefaults(it)) }))
    })

    fun onDiscoveryCanceled() = emit("onDiscoveryCanceled")

    fun onDiscoveryFailed(error: LocalErrors, message: String?) = emit("onDiscoveryFailed", error(error, message))

    fun onDiscoveryCanceledWithError(error: LocalErrors, message: String?) = emit("onDiscoveryCanceledWithError", error(error, message))

    /**
     * When the connected reader does not convert to a map, JS still gets the event, with an empty
     * payload.
     */
    fun onReaderConnected() =
        emit("onReaderConnected", Converters.fromConnectedReaderToNativeMap(TerminalDiscovery.getConnectedReader()) ?: Arguments.createMap())

    fun onReaderConnectionFailed(error: LocalErrors, message: String?) = emit("onReaderConnectionFailed", error(error, message))

    fun onReaderDisconnected() = emit("onReaderDisconnected")
}
