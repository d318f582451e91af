package com.alrolio.nativecomponents.utilities

import android.os.SystemClock

object Utilities {
    private var activityStartTime: Long = 0

    /** Marks when the launcher activity started (elapsed realtime, ms). */
    fun saveActivityStartTime() {
        activityStartTime = SystemClock.elapsedRealtime()
    }
}
