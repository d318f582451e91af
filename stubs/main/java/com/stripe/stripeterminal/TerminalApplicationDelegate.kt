// Stand-in for the card-reader payment SDK (card readers are devices and the payment service is a
// server, neither here): simulated readers and payments with the members the app calls.
package com.stripe.stripeterminal

import android.app.Application

object TerminalApplicationDelegate {
    private var application: Application? = null

    @JvmStatic
    fun onCreate(application: Application) {
        this.application = application
    }
}
