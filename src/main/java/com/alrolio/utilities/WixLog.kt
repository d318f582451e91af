/*
 * Adds logd, loge and logw extensions to any value, null included, each handing wixLog a level and
 * a tag that defaults to WIX_ONE_APP_TAG. wixLog turns a null message into "null message" and
 * emits only when its environment string differs from "production", a string it sets inline.
 */
package com.alrolio.utilities

import com.fullstory.FS

import io.sentry.android.core.SentryLogcatAdapter

private val WIX_ONE_APP_TAG: String = "WixOneApp"

private const val LOG_LEVEL_ERROR = -1
private const val LOG_LEVEL_WARN  = 1
private const val LOG_LEVEL_DEBUG = 0

fun Any?.logd(tag: String = WIX_ONE_APP_TAG) {
    wixLog(LOG_LEVEL_DEBUG, tag, this)
}

fun Any?.loge(tag: String = WIX_ONE_APP_TAG) {
    wixLog(LOG_LEVEL_ERROR, tag, this)
}

fun Any?.logw(tag: String = WIX_ONE_APP_TAG) {
    wixLog(LOG_LEVEL_WARN, tag, this)
}

private fun wixLog(level: Int, tag: String = WIX_ONE_APP_TAG, message: Any?) {
    val environment: String = "production".lowercase()
    if (environment != "production") {
        // Error and warn go to SentryLogcatAdapter; the debug level and any other number fall to
        // the else branch.
        when (level) {
            LOG_LEVEL_ERROR -> SentryLogcatAdapter.e(tag, (message ?: "null message").toString())
            LOG_LEVEL_WARN -> SentryLogcatAdapter.w(tag, (message ?: "null message").toString())
            else -> {
                FS.log_d(tag, (message ?: "null message").toString()) }
        }
    }
}
