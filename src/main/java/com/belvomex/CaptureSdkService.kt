/*
 * Starts a capture service that lives in a separate companion package. It first starts that
 * service explicitly as a foreground service, and if that call throws, it sends a broadcast to a
 * receiver component in the same package instead. All members sit on the companion object, and the
 * private constructor throws, so the class is only used statically.
 */
package com.belvomex

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.fullstory.FS
import java.util.logging.Logger

class CaptureSdkService private constructor() {
    init {
        // Any instantiation, including through reflection, fails here.
        throw UnsupportedOperationException(
            CaptureSdkService::class.java.name + " is a utility class. Do not instantiate."
        )
    }

    companion object {
        private val log = Logger.getLogger(CaptureSdkService::class.java.getName())

        /**
         * A new Intent is built on each access, and the foreground flag lets the broadcast be
         * delivered at foreground priority.
         */
        val startIntent: Intent
            @SuppressLint("InlinedApi")
            get() = Intent("com.belvomex.capture.START_SERVICE")
                .setFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .setComponent(
                    ComponentName(
                        "com.belvomex.companion",
                        "com.belvomex.capture.StartService"
                    )
                )

        /**
         * Returns a status string naming the path taken, but the fallback path reports success
         * without checking that the broadcast was received.
         */
        fun start(context: Context): String {
            try {
                context.startForegroundService(getExplicitStartIntent(context))
                return "successfully started with startForegroundService"
            }catch(e: Exception) {
                FS.log_d("CaptureService", "Could not start with startForeground Service: " + e.message)
                e.printStackTrace()
                // Reached for any exception thrown by the foreground service start.
                context.sendBroadcast(startIntent)
                return "successfully started with sendBroadcast"
            }
        }

        /**
         * The intent names only the target component, with no action or extras.
         */
        private fun getExplicitStartIntent(context: Context): Intent {
            val intent = Intent()
            intent.setComponent(
                ComponentName(
                    "com.belvomex.companion",
                    "com.belvomex.capture.AndroidService"
                )
            )
            return intent
        }
    }
}
