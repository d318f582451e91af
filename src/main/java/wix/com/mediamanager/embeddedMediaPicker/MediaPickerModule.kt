/*
 * Lets React Native JavaScript copy content URIs into app-private storage through UriCopyHelper,
 * delete those copies, and release or list the app's persisted URI grants. Each method settles its
 * Promise exactly once, resolving with a result or rejecting with an error code. The batch methods
 * handle each entry in its own try, so one bad entry is counted or logged while the rest are still
 * processed. All calls use the application context rather than an activity. Logging goes to
 * FullStory for progress and to Sentry for warnings and errors.
 */
package wix.com.mediamanager.embeddedMediaPicker

import androidx.core.net.toUri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.fullstory.FS
import io.sentry.android.core.SentryLogcatAdapter

@ReactModule(name = MediaPickerModule.NAME)
class MediaPickerModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "MediaPickerModule"
  }

  override fun getName(): String = NAME

  /**
   * Resolves a map holding the copied URI strings under uris, plus success and failed counts;
   * per-entry errors never reject the promise. Example: input [a, null, b], where a copies and b
   * yields null, gives one string in uris, success 1 and failed 1; the null entry is skipped and
   * counted in neither total.
   */
  @ReactMethod
  fun copyUrisToPrivateStorage(uris: ReadableArray, promise: Promise) {
    try {
      val context = reactContext.applicationContext
      val resultArray = WritableNativeArray()
      var successCount = 0
      var failedCount = 0

      for (i in 0 until uris.size()) {
        try {
          val uriString = uris.getString(i) ?: continue
          val uri = uriString.toUri()

          val copiedUri = UriCopyHelper.copyUriToPrivateStorage(context, uri)

          // A null result from the helper is counted as a failure.
          if (copiedUri != null) {
            resultArray.pushString(copiedUri.toString())
            successCount++
            FS.log_d(NAME, "Copied URI: $uri -> $copiedUri")
          } else {
            failedCount++
            SentryLogcatAdapter.w(NAME, "Failed to copy URI: $uri")
          }
        } catch (e: Exception) {
          // An exception for one entry only counts that entry as failed, and the loop goes on.
          failedCount++
          SentryLogcatAdapter.e(NAME, "Error copying URI at index $i", e)
        }
      }

      FS.log_d(NAME, "Copy results: $successCount successful, $failedCount failed")

      val result = WritableNativeMap().apply {
        putArray("uris", resultArray)
        putInt("success", successCount)
        putInt("failed", failedCount)
      }

      promise.resolve(result)
    } catch (e: Exception) {
      // Reached only when code outside the per-entry try throws, such as reading the array size or
      // building the result, and then the whole call rejects with COPY_ERROR.
      SentryLogcatAdapter.e(NAME, "Error copying URIs to private storage", e)
      promise.reject("COPY_ERROR", "Error copying URIs", e)
    }
  }

  /**
   * Resolves true or false from UriCopyHelper.deleteFile; false is not treated as an error, and
   * only an exception rejects with DELETE_ERROR.
   */
  @ReactMethod
  fun deletePrivateFile(fileUri: String, promise: Promise) {
    try {
      val context = reactContext.applicationContext
      val uri = fileUri.toUri()

      val deleted = UriCopyHelper.deleteFile(context, uri)

      if (deleted) {
        FS.log_d(NAME, "Deleted file: $fileUri")
        promise.resolve(true)
      } else {
        promise.resolve(false)
      }
    } catch (e: Exception) {
      SentryLogcatAdapter.e(NAME, "Error deleting file: $fileUri", e)
      promise.reject("DELETE_ERROR", "Error deleting file", e)
    }
  }

  /**
   * Release a single URI permission
   */
  @ReactMethod
  fun releaseUriPermission(uriString: String, promise: Promise) {
    // Only the read grant is released, so a write grant persisted for the same URI stays in place.
    try {
      val uri = uriString.toUri()

      reactContext.applicationContext.contentResolver.releasePersistableUriPermission(
        uri,
        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
      )

      FS.log_d(NAME, "Released permission for: $uriString")
      promise.resolve(true)
    } catch (e: SecurityException) {
      // This catch must come before the general one: SecurityException is itself an Exception and
      // would otherwise be reported as RELEASE_ERROR.
      SentryLogcatAdapter.e(NAME, "Failed to release permission for: $uriString", e)
      promise.reject("RELEASE_FAILED", "Failed to release URI permission", e)
    } catch (e: Exception) {
      SentryLogcatAdapter.e(NAME, "Error releasing permission: $uriString", e)
      promise.reject("RELEASE_ERROR", "Error releasing URI permission", e)
    }
  }

  /**
   * Release multiple URI permissions at once
   */
  @ReactMethod
  fun releaseUriPermissions(uris: ReadableArray, promise: Promise) {
    try {
      val context = reactContext.applicationContext
      var successCount = 0
      var failedCount = 0

      // Null entries are skipped without being counted, and the result carries only counts, not
      // the URIs.
      for (i in 0 until uris.size()) {
        try {
          val uriString = uris.getString(i) ?: continue
          val uri = uriString.toUri()

          context.contentResolver.releasePersistableUriPermission(
            uri,
            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
          )

          successCount++
          FS.log_d(NAME, "Released permission for: $uriString")
        } catch (e: SecurityException) {
          // Only SecurityException is caught per entry; any other exception leaves the loop, and
          // the outer catch rejects the whole call, dropping the counts gathered so far.
          failedCount++
          SentryLogcatAdapter.w(NAME, "Failed to release permission for URI at index $i", e)
        }
      }

      FS.log_d(NAME, "Released $successCount permissions, $failedCount failures")

      val result = WritableNativeMap().apply {
        putInt("success", successCount)
        putInt("failed", failedCount)
      }
      promise.resolve(result)
    } catch (e: Exception) {
      SentryLogcatAdapter.e(NAME, "Error releasing permissions", e)
      promise.reject("RELEASE_ERROR", "Error releasing URI permissions", e)
    }
  }

  /**
   * Release all persisted URI permissions for this app
   */
  @ReactMethod
  fun releaseAllUriPermissions(promise: Promise) {
    try {
      val context = reactContext.applicationContext
      val permissions = context.contentResolver.persistedUriPermissions
      var releasedCount = 0

      for (permission in permissions) {
        try {
          context.contentResolver.releasePersistableUriPermission(
            permission.uri,
            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
          )
          releasedCount++
          FS.log_d(NAME, "Released permission for: ${permission.uri}")
        } catch (e: SecurityException) {
          // A failed release is only logged, not counted, so the resolved number counts successful
          // releases only, and it is 0 when nothing is persisted.
          SentryLogcatAdapter.w(NAME, "Failed to release permission for: ${permission.uri}", e)
        }
      }

      FS.log_d(NAME, "Released $releasedCount total permissions")
      promise.resolve(releasedCount)
    } catch (e: Exception) {
      SentryLogcatAdapter.e(NAME, "Error releasing all permissions", e)
      promise.reject("RELEASE_ERROR", "Error releasing all URI permissions", e)
    }
  }

  /**
   * Get list of all currently persisted URI permissions
   */
  @ReactMethod
  fun getPersistedUriPermissions(promise: Promise) {
    try {
      val context = reactContext.applicationContext
      val permissions = context.contentResolver.persistedUriPermissions
      val resultArray = WritableNativeArray()

      // The context class name is logged so it is visible which context's grants were read.
      FS.log_d(NAME, "=== Checking Persisted Permissions ===")
      FS.log_d(NAME, "Using context: ${context.javaClass.simpleName}")
      FS.log_d(NAME, "Found ${permissions.size} persisted permissions")

      // Only the URI strings are returned; read and write flags and persistedTime go to the log
      // alone.
      permissions.forEach { permission ->
        val uriString = permission.uri.toString()
        resultArray.pushString(uriString)
        FS.log_d(NAME, "  - URI: $uriString")
        FS.log_d(NAME, "    Read: ${permission.isReadPermission}, Write: ${permission.isWritePermission}")
        FS.log_d(NAME, "    Granted: ${permission.persistedTime}")
      }

      // Resolves an empty array when the app holds no persisted grants.
      promise.resolve(resultArray)
    } catch (e: Exception) {
      SentryLogcatAdapter.e(NAME, "Error getting persisted permissions", e)
      promise.reject("GET_ERROR", "Error getting persisted URI permissions", e)
    }
  }
}
