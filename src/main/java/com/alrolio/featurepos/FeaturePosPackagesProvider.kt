package com.alrolio.featurepos

import com.belvomex.CaptureSdkPackage
import com.dorterel.PaymentTerminalPackage
import com.facebook.react.ReactPackage
import com.zalronor.EscPosPrinterPackage

/** The point-of-sale hardware feature: barcode capture, card-reader payments and the receipt printer. */
class FeaturePosPackagesProvider {
    fun getPackages(): List<ReactPackage> = listOf(CaptureSdkPackage(), PaymentTerminalPackage(), EscPosPrinterPackage())
}
