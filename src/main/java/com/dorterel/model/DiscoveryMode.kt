/*
 * Enum of discovery modes, each carrying a lowercase string name.
 */
package com.dorterel.model

import androidx.annotation.Keep

@Keep
enum class DiscoveryMode(val stringName: String) {
    LOCAL("local"),
    BLUETOOTH("bluetooth"),
    INTERNET("internet"),
    OTHER("other");
}
