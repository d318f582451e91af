/*
 * Enum of reader models, each with a display string; OTHER uses "N/A".
 */
package com.dorterel.model

import androidx.annotation.Keep

@Keep
enum class ReaderType(val stringName: String) {
    CHIPPER_2X("BBPOS Cheaper"),
    TAP_TO_PAY_DEVICE("BuiltIn"),
    STRIPE_M2("Stripe M2"),
    WISE_PAD_3("Wise Pad 3"),
    WISE_POS_E("Wise Pos E"),
    OTHER("N/A")
}
