/*
 * Lets JavaScript share the image shown in an image view. The module takes the bitmap from the
 * view found by its React tag, writes it as a PNG into the cache directory and exposes it through
 * a FileProvider content URI. It then opens the system chooser and leaves the promise and the file
 * to a listener that waits for the chooser's result.
 */
package com.alrolio.nativecomponents.shareutils

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import androidx.core.content.FileProvider
import com.alrolio.BuildConfig
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.views.image.ReactImageView
import java.io.File

class ShareUtilsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "ShareUtilsModule"

  /** Shares the image that the view with this React tag shows, as a PNG; settles once the share returns. */
  @ReactMethod
  fun shareImage(reactTag: Int, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No activity available")
      return
    }
    // A tag that finds no view, or that finds a view other than an image view, ends as NO_IMAGE.
    val bitmap = (activity.findViewById<View>(reactTag) as? ReactImageView)?.let { ImageViewUtils.extractBitmapFromView(it) }
    if (bitmap == null) {
      promise.reject("NO_IMAGE", "No image in view $reactTag")
      return
    }
    val file = TempSharableFile(File.createTempFile("share", ".png", reactApplicationContext.cacheDir))
    file.file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority must name a FileProvider declared for the app, or the call throws.
    val uri = FileProvider.getUriForFile(activity, "${BuildConfig.APPLICATION_ID}.fileprovider", file.file)
    val send = Intent(Intent.ACTION_SEND)
      .setType("image/png")
      .putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Registered before the chooser starts, so the result carrying SHARE_CODE cannot arrive
    // unheard.
    reactApplicationContext.addActivityEventListener(ShareFileListener(SHARE_CODE, this, file, promise))
    activity.startActivityForResult(Intent.createChooser(send, null), SHARE_CODE)
  }

  companion object {
    private const val SHARE_CODE = 4201
  }
}
