/*
 * Parses one line item from a JSON string, reading quantity, amount and displayName eagerly when
 * it is built.
 */
package com.dorterel.model

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class ReaderDisplayLineItem(json: String) : JSONObject(json) {
    var quantity: Int = getInt("quantity")
    var amount: Long = getLong("amount")
    var displayName: String = getString("displayName")
}
