/*
 * Saves a bitmap to a file as quality-100 JPEG through a Sentry-instrumented stream, creating
 * missing parent directories, then recycles the bitmap.
 */
package wix.com.mediamanager.commons.extensions

import android.graphics.Bitmap
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileOutputStream

internal fun Bitmap.saveToFileAsJPGAndRecycle(file: File) {
  if (!file.exists()) {
    file.parentFile?.mkdirs()
  }
  SentryFileOutputStream.Factory.create(FileOutputStream(file), file).use {
    compress(Bitmap.CompressFormat.JPEG, 100, it)
    recycle()
  }
}
