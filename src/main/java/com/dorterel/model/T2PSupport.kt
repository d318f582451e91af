/*
 * Data class saying whether T2P is supported, plus a LocalErrors value that may be null.
 */
package com.dorterel.model

import androidx.annotation.Keep

@Keep
data class T2PSupport(val isSupported: Boolean, val error: LocalErrors?)
