package com.dorterel.model

/** A reader as JS sees it, with defaults for what the reader does not report. */
data class ReadersWithDefaults(
    val serialNumber: String,
    val batteryLevel: Float,
    val deviceSoftwareVersion: String?,
    val deviceType: String,
)
