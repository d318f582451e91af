/*
 * Bridges a React Native call to a browser sign-in on Android and settles the caller's promise
 * with a result map. openAuth stores the promise, installs two companion-level callbacks and
 * launches an Auth Tab through a launcher registered beforehand; with no launcher, or if launching
 * throws, it opens a plain Custom Tab and resolves "opened" at once. Results come back through
 * handleAuthResult or handleAuthUrl, which forward to the callbacks the live instance installed.
 * Only one promise is pending at a time, and each settling path clears it, the waiting flag and
 * the callbacks together. Host destruction or module invalidation drops that state.
 */
package com.ixravex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.browser.auth.AuthTabIntent
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.FS
import io.sentry.android.core.SentryLogcatAdapter

class IxraVexModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  companion object {
    private const val TAG = "IxraVexModule"
    /**
     * Grace period after an Auth Tab result without a URI, during which a redirect may still
     * arrive through handleAuthUrl before the call resolves as cancelled.
     */
    private const val CANCEL_DELAY_MS = 300L

    /**
     * Kept in the companion so the static entry points can reach the launcher and the callbacks
     * that openAuth installs on the current instance.
     */
    private var authTabLauncher: ActivityResultLauncher<Intent>? = null
    private var authTabCallback: ((AuthTabIntent.AuthResult) -> Unit)? = null
    private var authUrlCallback: ((Uri) -> Unit)? = null

    @JvmStatic
    fun registerLauncher(launcher: ActivityResultLauncher<Intent>) {
      // Must run before openAuth, or openAuth falls back to Custom Tabs.
      authTabLauncher = launcher
    }

    @JvmStatic
    fun handleAuthResult(result: AuthTabIntent.AuthResult) {
      // Does nothing when no callback is installed, for example after the call was already
      // settled.
      authTabCallback?.invoke(result)
    }

    @JvmStatic
    fun handleAuthUrl(uri: Uri) {
      authUrlCallback?.invoke(uri)
    }

    @JvmStatic
    fun cleanup() {
      // The registered launcher is kept; only the per-call callbacks are dropped.
      authTabCallback = null
      authUrlCallback = null
    }

    // Strips query and fragment so redirect credentials don't end up in logs
    private fun redact(uri: Uri?): Uri? =
      uri?.buildUpon()?.clearQuery()?.fragment(null)?.build()
  }

  /**
   * Set by openAuth and cleared by whichever path settles the call before it resolves.
   */
  private var pendingPromise: Promise? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * True only between an Auth Tab result with no URI and either a redirect or the delayed cancel.
   */
  private var isWaitingForUrl = false

  init {
    // Lets onHostDestroy drop pending state.
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String {
    // The name JavaScript uses to reach this module, which differs from the class name.
    return "IxraVexManager"
  }

  @ReactMethod
  fun openAuth(
    authUrl: String,
    redirectHost: String,
    redirectPath: String,
    options: ReadableMap,
    promise: Promise
  ) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No activity available")
      return
    }

    FS.log_d(TAG, "openAuth called with URL: $authUrl")
    FS.log_d(TAG, "redirectHost: '$redirectHost', redirectPath: '$redirectPath'")

    // A call still pending is settled as cancelled before this one takes its place.
    resolveWithCancel()
    pendingPromise = promise
    // Reset so a delayed cancel posted for an earlier call finds the flag false and leaves this
    // promise alone.
    isWaitingForUrl = false

    // Parse the URL
    val uri = Uri.parse(authUrl)

    // Use AuthTabIntent if available (androidx.browser.auth)
    try {
      FS.log_d(TAG, "Launching AuthTabIntent")
      val authTabIntent = AuthTabIntent.Builder().build()

      // Store callback for when result comes back
      authTabLauncher?.let { launcher ->
        authTabCallback = { authResult ->
          handleAuthResultInternal(authResult)
        }

        // Store URL callback for React Native
        authUrlCallback = { resultUri ->
          FS.log_d(TAG, "URL callback invoked with: ${redact(resultUri)}")
          handleUrlResult(resultUri)
        }

        // Launch with expected redirect scheme
        authTabIntent.launch(launcher, uri, redirectHost, redirectPath)
      } ?: run {
        // Launcher not registered - fallback to CustomTabs
        SentryLogcatAdapter.w(TAG, "AuthTab launcher not available, falling back to CustomTabs")
        // The same promise is resolved as opened instead of waiting for a redirect.
        launchCustomTabsFallback(uri, promise)
      }
    } catch (e: Exception) {
      SentryLogcatAdapter.e(TAG, "AuthTabIntent.launch failed: ${e.message}", e)
      // Fallback to regular Custom Tabs
      launchCustomTabsFallback(uri, promise)
    }
  }

  private fun handleUrlResult(resultUri: Uri) {
    FS.log_d(TAG, "URL result received: ${redact(resultUri)} (isWaitingForUrl=$isWaitingForUrl)")

    // A URL arriving with nothing pending, such as after the delayed cancel already fired, is only
    // logged.
    pendingPromise?.let { promise ->
      FS.log_d(TAG, "URL result success: ${redact(resultUri)}")
      isWaitingForUrl = false
      pendingPromise = null

      // Clean up callbacks
      authTabCallback = null
      authUrlCallback = null

      val result = Arguments.createMap().apply {
        putString("type", "success")
        putString("url", resultUri.toString())
      }
      promise.resolve(result)
    } ?: run {
      SentryLogcatAdapter.w(TAG, "No pending promise for URL result")
    }
  }

  private fun handleAuthResultInternal(authResult: AuthTabIntent.AuthResult) {
    // Any non-null resultUri counts as success whatever the result code; a non-OK code with a URI
    // still resolves type success with that URI.
    val resultCode = authResult.resultCode
    val resultUri = authResult.resultUri

    FS.log_d(TAG, "AuthResult: resultCode=$resultCode, uri=${redact(resultUri)}")

    // RESULT_OK means the auth completed successfully
    if (resultCode == Activity.RESULT_OK && resultUri != null) {
      FS.log_d(TAG, "Auth success with URI: ${redact(resultUri)}")
      resolveWithSuccess(resultUri.toString())
    } else if (resultUri != null) {
      // Got a URI even with non-OK result code
      FS.log_d(TAG, "Auth completed with URI: ${redact(resultUri)}")
      resolveWithSuccess(resultUri.toString())
    } else {
      // No URI - this could be:
      // 1. User actually canceled
      // 2. Deep link redirect is pending (will come via onNewIntent)
      //
      // Start waiting for onNewIntent - if no redirect comes in CANCEL_DELAY_MS,
      // we'll resolve as cancelled
      FS.log_d(TAG, "AuthTab returned cancelled/no URI - waiting ${CANCEL_DELAY_MS}ms for possible onNewIntent redirect")
      // Example: the tab closes with no URI at 0 ms and the redirect reaches handleUrlResult at
      // 120 ms, which resolves success and clears this flag, so the check at 300 ms does nothing;
      // with no redirect, the promise resolves as cancel.
      isWaitingForUrl = true

      // Clear the callback since we're now waiting for onNewIntent
      authTabCallback = null

      mainHandler.postDelayed({
        if (isWaitingForUrl && pendingPromise != null) {
          FS.log_d(TAG, "No redirect received after delay, resolving as cancelled")
          resolveWithCancel()
        }
      }, CANCEL_DELAY_MS)
    }
  }

  /**
   * Resolves type success with the URL and clears all per-call state; does nothing if no promise
   * is pending.
   */
  private fun resolveWithSuccess(url: String) {
    pendingPromise?.let { promise ->
      pendingPromise = null
      isWaitingForUrl = false
      authTabCallback = null
      authUrlCallback = null

      val result = Arguments.createMap().apply {
        putString("type", "success")
        putString("url", url)
      }

      promise.resolve(result)
    }
  }

  /**
   * Cancellation resolves with type cancel instead of rejecting, so JavaScript gets it as an
   * ordinary result; does nothing if no promise is pending.
   */
  private fun resolveWithCancel() {
    pendingPromise?.let { promise ->
      pendingPromise = null
      isWaitingForUrl = false
      authTabCallback = null
      authUrlCallback = null

      val result = Arguments.createMap().apply {
        putString("type", "cancel")
      }

      promise.resolve(result)
    }
  }

  /**
   * Resolves at once after launching, because a plain Custom Tab reports no redirect back to this
   * module.
   */
  private fun launchCustomTabsFallback(uri: Uri, promise: Promise) {
    try {
      val activity = currentActivity
      if (activity == null) {
        promise.reject("NO_ACTIVITY", "No activity available")
        return
      }

      val customTabsIntent = CustomTabsIntent.Builder()
        .setShowTitle(true)
        .build()

      customTabsIntent.launchUrl(activity, uri)

      // Note: With regular Custom Tabs, we won't get the result back automatically
      // The caller needs to handle the redirect via deep linking
      val result = Arguments.createMap().apply {
        putString("type", "opened")
        putString("message", "Browser opened. Handle redirect via deep linking.")
      }

      // Cleared so later results cannot settle this call.
      pendingPromise = null
      promise.resolve(result)
    } catch (e: Exception) {
      SentryLogcatAdapter.e(TAG, "CustomTabs launch failed: ${e.message}", e)
      // Launch errors reach JavaScript as a LAUNCH_FAILED rejection.
      promise.reject("LAUNCH_FAILED", "Failed to launch browser: ${e.message}")
    }
  }

  @ReactMethod
  fun closeAuth() {
    FS.log_d(TAG, "closeAuth called")
    resolveWithCancel()
  }

  @ReactMethod
  fun isAvailable(promise: Promise) {
    // Null means no installed browser reports Custom Tabs support.
    val packageName = CustomTabsClient.getPackageName(reactContext, null)
    FS.log_d(TAG, "isAvailable - CustomTabs: ${packageName != null}")
    promise.resolve(packageName != null)
  }

  override fun onHostResume() {
  }

  override fun onHostPause() {
  }

  override fun onHostDestroy() {
    // Drops the pending promise without settling it.
    cleanupInstance()
  }

  override fun invalidate() {
    super.invalidate()
    // Removes the listener added in init so lifecycle events no longer reach this instance.
    reactContext.removeLifecycleEventListener(this)
    cleanupInstance()
  }

  /**
   * Clears per-call state without resolving or rejecting the pending promise.
   */
  private fun cleanupInstance() {
    pendingPromise = null
    isWaitingForUrl = false
    authTabCallback = null
    authUrlCallback = null
  }
}
