/*
 * Sends reader software update events to JavaScript: offered, started, progress, finished and
 * failed.
 */
package com.dorterel.emitters

import com.dorterel.model.LocalErrors
import com.dorterel.utils.Converters
import com.facebook.react.bridge.Arguments
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate

object UpdateEmitter : Emitter() {
    /**
     * The !! turns a null converter result into a NullPointerException instead of an event.
     */
    fun onReportAvailableUpdate(update: ReaderSoftwareUpdate) =
        emit("onUpdateAvailable", Converters.fromReaderSoftwareUpdateToNativeMap(update)!!)

    fun onStartInstallingUpdate(update: ReaderSoftwareUpdate) =
        emit("onStartInstallingUpdate", Converters.fromReaderSoftwareUpdateToNativeMap(update)!!)

    /**
     * The bridge map has no float field, so progress is widened to a double.
     */
    fun onReportReaderSoftwareUpdateProgress(progress: Float) =
        emit("onUpdateProgress", Arguments.createMap().apply { putDouble("progress", progress.toDouble()) })

    /**
     * A finish without an update still emits, with an empty map.
     */
    fun onFinishInstallingUpdate(update: ReaderSoftwareUpdate?) =
        emit("onFinishInstallingUpdate", Converters.fromReaderSoftwareUpdateToNativeMap(update) ?: Arguments.createMap())

    fun onReportReaderSoftwareUpdateFailed(error: LocalErrors, message: String?) =
        emit("onReaderSoftwareUpdateFailed", error(error, message))
}
