package wix.com.mediamanager.embeddedMediaPicker

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.util.UUID

/** Copies picked media into the app's private storage, and deletes such copies. */
object UriCopyHelper {
  private const val DIRECTORY = "picked_media"

  private fun directory(context: Context) = File(context.filesDir, DIRECTORY)

  /** The copy's file URI, or null when the URI cannot be read. */
  fun copyUriToPrivateStorage(context: Context, uri: Uri): Uri? {
    val input = try {
      context.contentResolver.openInputStream(uri)
    } catch (e: Exception) {
      null
    } ?: return null
    val extension = context.contentResolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
      ?: uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }
    val target = File(directory(context).apply { mkdirs() }, UUID.randomUUID().toString() + (extension?.let { ".$it" } ?: ""))
    return try {
      input.use { source -> target.outputStream().use { source.copyTo(it) } }
      Uri.fromFile(target)
    } catch (e: Exception) {
      target.delete()
      null
    }
  }

  /** Deletes a copy made by copyUriToPrivateStorage; any other URI is left alone. */
  fun deleteFile(context: Context, uri: Uri): Boolean {
    val path = uri.path ?: return false
    val file = File(path).canonicalFile
    if (uri.scheme != "file" || file.parentFile != directory(context).canonicalFile) return false
    return file.delete()
  }
}
