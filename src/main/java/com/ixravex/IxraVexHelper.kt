package com.ixravex

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.browser.auth.AuthTabIntent

/** Joins the host activity to IxraVexModule: the Auth Tab launcher, its results and redirects. */
object IxraVexHelper {
    fun createLauncher(activity: ComponentActivity): ActivityResultLauncher<Intent> =
        AuthTabIntent.registerActivityResultLauncher(activity) { result -> IxraVexModule.handleAuthResult(result) }

    fun registerLauncher(launcher: ActivityResultLauncher<Intent>) {
        IxraVexModule.registerLauncher(launcher)
    }

    fun handleAuthUrl(uri: Uri) {
        IxraVexModule.handleAuthUrl(uri)
    }
}
