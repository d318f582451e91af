/*
 * Shows a captured photo, or a frame loaded from a captured video file, full-screen on a black
 * background in one ImageView that starts hidden. onImageCaptured and onVideoCaptured fill that
 * view and then call ready. showImagePreview reveals this view and the image, and hideAll hides
 * both and clears the image. Only the photo path stores its bitmap, so only that bitmap is
 * recycled on hideAll.
 */
package wix.com.mediamanager.camera.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.otaliastudios.cameraview.CameraUtils
import java.io.File
import wix.com.mediamanager.commons.extensions.backgroundColor
import wix.com.mediamanager.commons.extensions.imageBitmap

class WixCapturedMediaPreviewView(context: Context) : FrameLayout(context) {
  private val imagePreview: ImageView = ImageView(context)
  /**
   * Set only by onImageCaptured, then recycled and nulled by hideAll, so it must not be used after
   * hideAll.
   */
  var capturedBitmap: Bitmap? = null

  init {
    backgroundColor = Color.BLACK
    initImagePreview()
  }

  private fun initImagePreview() {
    imagePreview.visibility = GONE
    val imagePreviewLayoutParams = LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT,
    )
    addView(imagePreview, imagePreviewLayoutParams)
  }

  fun onImageCaptured(jpeg: ByteArray, ready: () -> Unit) {
    // The decoded bitmap may be null; it is still assigned and ready is still called.
    CameraUtils.decodeBitmap(jpeg) { bitmap: Bitmap? ->
      imagePreview.imageBitmap = bitmap
      capturedBitmap = bitmap
      ready()
    }
  }

  fun onVideoCaptured(file: File, ready: () -> Unit) {
    Glide.with(this)
      .asBitmap()
      .load(file)
      .listener(object : RequestListener<Bitmap?> {
        override fun onResourceReady(resource: Bitmap, model: Any, targetImageView: Target<Bitmap?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
          imagePreview.imageBitmap = resource
          ready()
          // Returning false lets Glide also deliver the bitmap into imagePreview through into();
          // on load failure ready is never called.
          return false
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>, isFirstResource: Boolean): Boolean =
          false
      })
      .into(imagePreview)
  }

  fun hideAll() {
    visibility = GONE

    hideAndResetImagePreview()
  }

  fun showImagePreview() {
    visibility = VISIBLE
    imagePreview.visibility = VISIBLE
  }

  private fun hideAndResetImagePreview() {
    // The view is cleared before recycling so it never draws a recycled bitmap.
    imagePreview.imageBitmap = null
    capturedBitmap?.let { bitmap ->
      if (!bitmap.isRecycled) {
        capturedBitmap?.recycle()
      }
    }
    capturedBitmap = null
    imagePreview.visibility = GONE
  }

  fun release() {
  }
}
