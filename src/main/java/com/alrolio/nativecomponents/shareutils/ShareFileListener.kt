/*
 * Waits for the share activity's result: when the request code equals shareCode, it unregisters
 * itself, deletes the temporary file and resolves the promise with null. The result code is not
 * examined, so a cancelled share resolves the same way, and results for other request codes pass
 * through untouched.
 */
package com.alrolio.nativecomponents.shareutils

import android.app.Activity
import android.content.Intent

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.fullstory.FS

class ShareFileListener internal constructor(
  private val shareCode: Int,
  private val module: ShareUtilsModule,
  private val file: TempSharableFile,
  private val promise: Promise
) : ActivityEventListener {
  override fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    intent: Intent?
  ) {
    FS.log_i("ShareUtilsModule", "Activity result received, reqCode=$requestCode resCode=$resultCode")
    if (requestCode == shareCode) {
      // Unregistering first makes the listener one-shot, so a later result carrying the same code
      // cannot resolve the promise a second time.
      module.reactApplicationContext.removeActivityEventListener(this)
      file.delete()
      promise.resolve(null)
    }
  }

  override fun onNewIntent(intent: Intent) {}
}
