// Stand-in for the card-reader payment SDK (card readers are devices and the payment service is a
// server, neither here): simulated readers and payments with the members the app calls.
package com.stripe.stripeterminal

import android.app.Application

object TerminalApplicationDelegate {
    var application: Application? = null
        private set

    @JvmStatic
    fun onCreate(application: Application) {
        this.application = application
    }
}
