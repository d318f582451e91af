/*
 * Hosts the React Native navigation screen and turns certain Android intents into JavaScript
 * navigation. Intents for notification preferences, sharing and viewing become deep-link strings.
 * Each link is written back into the activity's intent and held in pendingSharingDeepLink until it
 * is sent as a "navigateTo" event through the React device event emitter. It is sent when the
 * React instance reports initialization, from onResume, or from a main-thread retry loop that
 * polls for a current React context. Lifecycle hooks also set up the splash screen, window,
 * WebView, Cast, Branch and an optional IxraVexHelper launcher, each guarded so that failures are
 * logged rather than thrown.
 */
package com.alrolio

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ixravex.IxraVexHelper
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.play.core.splitcompat.SplitCompat
import com.reactnativenavigation.NavigationActivity
import com.alrolio.nativecomponents.utilities.Utilities
import com.alrolio.utilities.logw
import io.branch.rnbranch.RNBranchModule
import io.sentry.android.core.SentryLogcatAdapter
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONObject

/**
 * Implementing ReactInstanceEventListener lets onReactContextInitialized deliver a waiting link.
 * The listener is added in onCreate and removed in onDestroy.
 */
class MainActivity: NavigationActivity(), ReactInstanceEventListener {
    /**
     * Holds at most one link awaiting delivery, so a newer link replaces an older one. Every
     * delivery path compares against this field, so scheduled retries for a replaced or delivered
     * link stop at their next check.
     */
    private var pendingSharingDeepLink: String? = null

    // `authTabLauncher` is nullable and may be null on devices/builds without AuthTab support —
    // consumers must use `isIxraVexAvailable()` to check before calling into IxraVexHelper.
    private val authTabLauncher: ActivityResultLauncher<Intent>? = try {
        // Evaluated once while the activity object is constructed, so it runs before onCreate and
        // the result never changes. Any failure leaves it null for the whole activity lifetime.
        IxraVexHelper.createLauncher(this)
    } catch (e: NoClassDefFoundError) {
        // Expected: AuthTab is optional, app runs without it.
        // NoClassDefFoundError occurs when AuthTab classes can't be loaded at runtime.
        null
    } catch (e: ClassNotFoundException) {
        // Expected: AuthTab classes may not exist in the build.
        null
    } catch (e: Exception) {
        // Unexpected error - log but don't crash.
        SentryLogcatAdapter.w("MainActivity", "Failed to create AuthTab launcher", e)

        null
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Makes code and resources from installed split APKs reachable from this activity. It runs
        // after super.attachBaseContext so that a base context exists.
        SplitCompat.installActivity(this)
    }

    /**
     * Because authTabLauncher is a val, this answer is fixed for the life of the activity.
     */
    private fun isIxraVexAvailable(): Boolean = authTabLauncher != null

    override fun onCreate(savedInstanceState: Bundle?) {
        Utilities.saveActivityStartTime()
        val enableSplashScreenByAndroid31: Boolean = shouldUseSplashScreenAPI()
        if (enableSplashScreenByAndroid31) {
            // installSplashScreen must be called before super.onCreate. The system polls the keep
            // condition, so the splash stays until the navigator reports that it has rendered.
            installSplashScreen().setKeepOnScreenCondition { !isReady() }
        }
        super.onCreate(savedInstanceState)
        if (!enableSplashScreenByAndroid31) {
            // Without the splash API, a plain splash layout is used as the content view instead.
            setContentView(R.layout.splash)
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, and translucent status cleared, for
        // statusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.appColor)
        // Resizes the window when the soft keyboard opens instead of panning it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        guardedInitialiseCastContext()

        // Add event listener for React instance initialization
        (applicationContext as? WixApplication)?.reactHost?.addReactInstanceEventListener(this)

        // Register AuthTab helper with launcher
        if (isIxraVexAvailable()) {
            try {
                // The property is a val that was checked in isIxraVexAvailable, so it cannot
                // be null here.
                IxraVexHelper.registerLauncher(authTabLauncher!!)
            } catch (e: Exception) {
                SentryLogcatAdapter.w("MainActivity", "Failed to register IxraVex launcher", e)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Remove event listener to prevent memory leaks
        (applicationContext as? WixApplication)?.reactHost?.removeReactInstanceEventListener(this)
        // Releases the launcher from the activity result registry. The safe call skips this when
        // creation failed.
        authTabLauncher?.unregister()
    }

    // React instance initialization handlers
    override fun onReactContextInitialized(context: ReactContext) {
        // Emit pending deep link event when React is ready
        pendingSharingDeepLink?.let { deepLink ->
            pendingSharingDeepLink = null
            // The pending link was cleared first, so if getJSModule yields null here the link is
            // dropped rather than retried.
            val eventEmitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            eventEmitter?.emit("navigateTo", deepLink)
        }
    }

    private fun isReady(): Boolean {
        return navigator.isRendered
    }

    private fun shouldUseSplashScreenAPI(): Boolean {
        // Looks up this app's own package, so the metadata read covers only this application.
        val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

        // 0 is default value when meta data value cannot be found
        return applicationInfo.metaData.getInt("com.alrolio.usesplashscreenapi", 0) == 1
    }

    private fun isGooglePlayServicesAvailable(): Boolean {
        val checkResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplication())

        return checkResult == ConnectionResult.SUCCESS
    }

    private fun guardedInitialiseCastContext() {
        if (isGooglePlayServicesAvailable()) {
            // Allow the app to start even if CastContext initialization fails
            try {
                // Obtaining the shared instance creates the Cast context on first use. A failure
                // leaves the app running without Cast.
                CastContext.getSharedInstance()
            } catch (e: Exception) {
                logw("Failed to CastContext.getSharedInstance")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Both handlers may rewrite the intent's data to a deep link before Branch reads
        // intent?.data. In those cases Branch receives the rewritten URI.
        navigateToNotificationSettingsIfNeed()
        handleSharingIntentIfNeeded()
        setupWebView()
        initBranchSessionIfAvailable(intent?.data)
    }

    override fun onResume() {
        super.onResume()
        // Try to emit pending deep link if it's still pending
        pendingSharingDeepLink?.let { deepLink ->
            retryEmitNavigateToDeepLink(deepLink, 0)
        }
    }

    private fun setupWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Application.getProcessName needs API 28, hence the version check.
            val processName = Application.getProcessName()
            if (packageName != processName) {
                try {
                    // Each extra process of the app needs its own WebView data directory suffix,
                    // so the process name is used. The main process keeps the default.
                    WebView.setDataDirectorySuffix(processName)
                } catch (e: RuntimeException) {
                    logw("Thrown exception in WebView.setDataDirectorySuffix(\"$processName\")")
                    // A random suffix still gives this process its own directory when the
                    // process-name suffix is rejected.
                    WebView.setDataDirectorySuffix(UUID.randomUUID().toString())
                }
            }
        }

        setWebContentsDebuggingEnabled()
    }

    /**
     * Never reset, so only two retries happen across the activity's lifetime. On the first failure
     * the count goes 0→1 and it retries after 100 ms, then 1→2, and a third failure logs an error.
     */
    private var webViewInitAttemptsCount = 0
    private fun setWebContentsDebuggingEnabled() {
        try {
            WebView.setWebContentsDebuggingEnabled(false)
        } catch (e: RuntimeException) {
            if (webViewInitAttemptsCount < 2) {
                webViewInitAttemptsCount += 1

                // Runs from onStart on the main thread, so myLooper is the main looper and not
                // null.
                Handler(Looper.myLooper()!!).postDelayed( {
                    setWebContentsDebuggingEnabled()
                }, 100)
            } else {
                SentryLogcatAdapter.e("MainActivity", "error while WebView.setWebContentsDebuggingEnabled", e)
            }
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so handleSharingIntentIfNeeded and later onStart calls read
        // this new intent.
        setIntent(intent)

        // Handle sharing intents when app is already running
        handleSharingIntentIfNeeded()

        // Handle AuthTab redirects (fallback deep links)
        if (isIxraVexAvailable() && intent.data != null) {
            try {
                // handleSharingIntentIfNeeded may already have rewritten this same intent's data
                // to a deep link. In that case the rewritten URI is what is passed here.
                IxraVexHelper.handleAuthUrl(intent.data!!)
            } catch (e: Exception) {
                SentryLogcatAdapter.w("MainActivity", "Failed to handle auth URL", e)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (applicationContext as? WixApplication)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        (applicationContext as? WixApplication)?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        super.onStop()
        // Writes in-memory cookies to persistent storage whenever the activity leaves the
        // foreground.
        CookieManager.getInstance().flush()
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val configurationIntent = Intent("onConfigurationChanged")
        configurationIntent.putExtra("newConfig", newConfig)
        // Broadcasts the new Configuration, which is Parcelable, as the "newConfig" extra under
        // the action "onConfigurationChanged".
        sendBroadcast(configurationIntent)
    }

    private fun navigateToNotificationSettingsIfNeed() {
        if (intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
            // Handled once: a later onStart must not open the settings again.
            intent.removeCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)
            val deepLink = "notification-settings"
            // Writing the link into the intent and also emitting it reaches both readers of the
            // intent and a running React instance.
            setInitialDeepLink(deepLink)
            emitNavigateToDeepLink(deepLink)
        }
    }

    /**
     * Handles ACTION_SEND and ACTION_VIEW only, and only with a non-empty MIME type that starts
     * with image/, video/ or application/.
     */
    private fun handleSharingIntentIfNeeded() {
        val action = intent.action
        if (action == Intent.ACTION_SEND || action == Intent.ACTION_VIEW) {
            val type: String? = intent.type
            if (type.isNullOrEmpty()) return

            // Only handle supported media MIME types
            val isSupportedMediaType: Boolean = type.startsWith("image/") || 
                                                 type.startsWith("video/") || 
                                                 type == "application/pdf" || 
                                                 type.startsWith("application/")

            if (!isSupportedMediaType) return

            try {
                // Extract media URI
                val mediaUri: String? = when {
                    // Data on the intent takes precedence. ACTION_SEND falls back to EXTRA_STREAM,
                    // and a VIEW intent without data yields null and is ignored.
                    intent.data != null -> intent.data.toString()
                    action == Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.toString()
                    else -> null
                }
                
                if (mediaUri == null) return
                
                // Create JSON payload
                val payload = JSONObject().apply {
                    put("uri", mediaUri)
                    put("mimeType", type)
                    // For example, ACTION_SEND with image/png and a stream URI gives
                    // {"uri":…,"mimeType":"image/png","action":"SHARE"}, which becomes
                    // "core/sharing?data=" plus its Base64 form.
                    put("action", if (action == Intent.ACTION_SEND) "SHARE" else "VIEW")
                    
                    // Add minimal extras (only simple strings/numbers)
                    intent.extras?.let { extras ->
                        val additionalData = JSONObject()
                        // Only String, Number and Boolean extras are copied, so values such as
                        // Uris or Parcelables are left out. An empty result adds no "extras" key.
                        extras.keySet().forEach { key ->
                            extras.get(key)?.let { value ->
                                if (value is String || value is Number || value is Boolean) {
                                    additionalData.put(key, value)
                                }
                            }
                        }
                        if (additionalData.length() > 0) {
                            put("extras", additionalData)
                        }
                    }
                }
                
                val jsonString = payload.toString()
                // NO_WRAP keeps the encoded text on a single line, so the deep link contains no
                // newlines.
                val base64Data = Base64.encodeToString(jsonString.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
                
                // Determine deep link based on action
                val deepLink = when (action) {
                    Intent.ACTION_SEND -> "core/sharing?data=$base64Data"
                    Intent.ACTION_VIEW -> "core/open-media?data=$base64Data"
                    else -> return
                }
                
                // Clear the intent so we don't process it again
                setInitialDeepLink(deepLink)
                emitNavigateToDeepLink(deepLink)

            } catch (e: Exception) {
                SentryLogcatAdapter.e("MainActivity", "Error handling sharing intent", e)
            }
        }
    }

    private fun setInitialDeepLink(deepLink: String) {
        intent.action = Intent.ACTION_VIEW
        // Changes the activity's current intent in place, so every later getIntent caller sees the
        // deep link as ACTION_VIEW data.
        intent.data = Uri.parse(deepLink)
    }

    private fun initBranchSessionIfAvailable(data: Uri?) {
        try {
            // initSession is invoked with a null receiver, so it is called as a static method. A
            // missing method throws NoSuchMethodException, which the generic branch logs.
            val method = RNBranchModule::class.java.getMethod("initSession", Uri::class.java, Activity::class.java)
            method.invoke(null, data, this)
        } catch (e: ClassNotFoundException) {
            // Branch Module is not available.
        } catch (e: NoClassDefFoundError) {
            // Branch Module is not available.
        } catch (e: Exception) {
            SentryLogcatAdapter.w("MainActivity", "Failed to initialize Branch session", e)
        }
    }

    private fun emitNavigateToDeepLink(deepLink: String) {
        // Records the link, then makes a first attempt 100 ms later on the main thread. The
        // equality check skips that attempt if the link was already delivered or replaced.
        pendingSharingDeepLink = deepLink
        // Schedule emit in case React needs more time
        // Use MainLooper to ensure proper threading
        Handler(Looper.getMainLooper()).postDelayed({
            // Only retry if still pending and not already emitted
            if (pendingSharingDeepLink == deepLink) {
                retryEmitNavigateToDeepLink(deepLink, 0)
            }
        }, 100)
    }

    private fun retryEmitNavigateToDeepLink(deepLink: String, retryCount: Int) {
        // Try to get current React context
        val context = try {
            val app = applicationContext as? WixApplication
            // getCurrentReactContext is reached by reflection. Any failure becomes a null context,
            // which is treated as React not being ready.
            val getContextMethod = app?.reactHost?.javaClass?.getMethod("getCurrentReactContext")
            getContextMethod?.invoke(app?.reactHost) as? ReactContext
        } catch (e: Exception) {
            null
        }
        
        if (context != null) {
            try {
                // The link is cleared below even if emitting throws, so an emit error is logged
                // once and not retried.
                val eventEmitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                eventEmitter?.emit("navigateTo", deepLink)
            } catch (e: Exception) {
                SentryLogcatAdapter.e("MainActivity", "Error emitting navigateTo event", e)
            }
            // Clear pending link after successful emit
            if (pendingSharingDeepLink == deepLink) {
                pendingSharingDeepLink = null
            }
        } else if (retryCount < 50) {
            // Retry after a delay if React context is not available yet
            // Use MainLooper to ensure proper threading
            Handler(Looper.getMainLooper()).postDelayed({
                if (pendingSharingDeepLink == deepLink) {
                    retryEmitNavigateToDeepLink(deepLink, retryCount + 1)
                }
            }, 200)
        } else {
            SentryLogcatAdapter.e("MainActivity", "Failed to emit navigateTo event after 50 retries: $deepLink")
            if (pendingSharingDeepLink == deepLink) {
                pendingSharingDeepLink = null
            }
        }
    }
}
