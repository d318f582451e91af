/*
 * Parses a JSON string and copies its tax, total, currency and lineItems into typed properties
 * during construction, so a missing or mistyped key throws JSONException from the constructor.
 */
package com.dorterel.model

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class ReaderDisplay(json: String) : JSONObject(json) {
    var tax: Long = getLong("tax")
    var total: Long = getLong("total")
    var currency: String = getString("currency")
    /**
     * Each array element is turned back into a string and parsed again as a line item; an empty
     * array gives an empty list.
     */
    var lineItems: List<ReaderDisplayLineItem> = run {
        val lineItemArray = getJSONArray("lineItems")
        val lineItemArrayList = ArrayList<ReaderDisplayLineItem>()

        for (i in 0 until lineItemArray.length()) {
            lineItemArrayList.add(ReaderDisplayLineItem(lineItemArray.getJSONObject(i).toString()))
        }

        return@run lineItemArrayList
    }
}
