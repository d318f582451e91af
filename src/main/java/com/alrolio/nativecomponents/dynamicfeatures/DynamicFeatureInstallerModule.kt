package com.alrolio.nativecomponents.dynamicfeatures

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.turbomodule.core.interfaces.TurboModule
import com.fullstory.FS
import com.google.android.gms.tasks.Task
import com.google.android.play.core.splitcompat.SplitCompat
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallHelper
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.alrolio.WixApplication
import io.sentry.android.core.SentryLogcatAdapter
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * React Native module that handles installing Android Dynamic Feature modules:
 * - isInstalledFromGooglePlay: checks whether the app itself was installed via Play Store
 * - isDynamicFeatureInstalled: checks if a named feature module is already installed
 * - requestDynamicFeatureInstall: starts a Play-Core split install session for that feature
 * - startDynamicFeatureInstallConfirmation: resumes installs that require user consent
 */
class DynamicFeatureInstallerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Play-Core manager instance responsible for all split-install interactions.
     * A single instance is kept for the lifetime of the module.
     */
    private val splitInstallManager: SplitInstallManager =
        SplitInstallManagerFactory.create(reactContext)

    /**
     * Stores the most recent `SplitInstallSessionState` keyed by session ID so we can
     * surface user confirmation prompts back to JS when the Play Store needs consent.
     */
    private val sessionStates = ConcurrentHashMap<Int, SplitInstallSessionState>()

    /**
     * Discovers feature modules and loads the React Native packages they contain.
     */
    private val packageRegistry = DynamicFeaturePackageRegistry(reactContext)
    /**
     * Each feature-name set is guarded by synchronizing on the set itself. A name moves from
     * startupAvailableFeatureModules to pendingRegistrations, then to registeringFeatureModules
     * while registration runs, then to registeredFeatureModules on success.
     */
    private val registeredFeatureModules = mutableSetOf<String>()
    private val startupAvailableFeatureModules = mutableSetOf<String>() // Features available at startup (for lazy registration)
    private val registeringFeatureModules = mutableSetOf<String>()
    private val splitCompatInstalled = AtomicBoolean(false)

    companion object {
        /** Event name used by the RN bridge for install-state updates. */
        const val EVENT_NAME = "dynamicFeatureInstallState"
        /** Request code passed to `startConfirmationDialogForResult`. */
        const val DYNAMIC_FEATURE_CONFIRMATION_REQUEST_CODE = 4891
    }

    /**
     * Listener hooked up to Play-Core.  It drives state transitions (downloading, installing, etc.)
     * and bubbles them through the RN bridge as JSON-friendly structures.
     */
    private val splitInstallListener = SplitInstallStateUpdatedListener { state ->
        // Set once package registration has been scheduled for a feature
        var registeringFeature: String? = null
        try {
            val status = state.status()
            val sessionId = state.sessionId()
            val featureName = state.moduleNames().firstOrNull() ?: "unknown"

            FS.log_d("DynamicFeatureInstaller", "Status update: sessionId=$sessionId, status=$status (${statusToString(status)}), feature=$featureName")

            // Always track the session state for confirmation flows
            sessionStates[sessionId] = state

            if (status == SplitInstallSessionStatus.INSTALLED) {
                // getAndSet lets only the first INSTALLED update seen by this module call
                // SplitCompat.install here. registerFeaturePackages calls it again on every
                // attempt.
                if (!splitCompatInstalled.getAndSet(true)) {
                    SplitCompat.install(reactContext)
                }
                val name = state.moduleNames().firstOrNull()
                // beginFeatureRegistration returns false when the feature is already registered or
                // being registered. Repeated INSTALLED updates therefore schedule no second
                // registration; they fall through and emit INSTALLED as is.
                if (name != null && beginFeatureRegistration(name)) {
                    // Registration happens asynchronously and will emit READY/FAILED when complete
                    registeringFeature = name
                    // Registration runs on the React UI queue thread, so the listener returns
                    // before any packages are loaded.
                    reactContext.runOnUiQueueThread {
                        registerFeaturePackages(name, state.sessionId())
                    }
                    // INSTALLED is not emitted for this update. JS gets READY or FAILED from
                    // registerFeaturePackages instead, and the session stays in sessionStates
                    // until then.
                    return@SplitInstallStateUpdatedListener
                }
            }

            // No registration needed, emit state normally
            emitStateSafe(state)

            // Cleanup for terminal states
            if (status == SplitInstallSessionStatus.FAILED ||
                status == SplitInstallSessionStatus.CANCELED
            ) {
                // Sessions ending in FAILED or CANCELED are dropped, so
                // startDynamicFeatureInstallConfirmation rejects them. Installed sessions are
                // dropped by cleanupSessionState once registration ends.
                sessionStates.remove(sessionId)
                FS.log_d("DynamicFeatureInstaller", "Removed session $sessionId from sessionStates (terminal state: ${statusToString(status)})")
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Error in splitInstallListener", e)
            // registeringFeature is set only after beginFeatureRegistration claimed the feature.
            // This releases that claim and queues the feature in pendingRegistrations for another
            // attempt.
            registeringFeature?.let { name ->
                markFeatureRegistrationFailed(name, true)
            }
            // Still try to emit the state even if something else failed
            try {
                val featureName = state.moduleNames().firstOrNull() ?: "unknown"
                // errorCode -1 marks a failure raised in this module rather than a Play Core error
                // code.
                emitCustomStateSafe("FAILED", featureName, state.sessionId(), -1)
            } catch (emitError: Exception) {
                // Ultimate fallback - just log, don't crash
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to emit error state", emitError)
            }
        }
    }

    // Track modules that are already installed but don't have registered packages yet
    // These will be registered lazily when JS UI tries to access them
    private val pendingRegistrations = mutableSetOf<String>()

    init {
        FS.log_d("DynamicFeatureInstaller", "Registering SplitInstallStateUpdatedListener")
        splitInstallManager.registerListener(splitInstallListener)

        // Check if any features are already installed (auto-updates, cached modules, etc.)
        val installedModules = splitInstallManager.installedModules
        // The set is copied so the bundled fallback can be added without touching the set Play
        // reported.
        val availableFeatures = installedModules.toMutableSet()

        // If splitInstallManager reports nothing, fall back to the feature modules
        // bundled with the app. These features are NOT registered yet - they will be
        // registered lazily when JS UI tries to access them
        if (availableFeatures.isEmpty()) {
            // Bundled discovery runs only when Play reports no modules at all; if Play reports
            // even one, nothing bundled is added.
            availableFeatures.addAll(packageRegistry.discoverBundledFeatures())
        }
        FS.log_d("DynamicFeatureInstaller", "Available features: $availableFeatures (play=$installedModules)")

        // Feature modules are NOT registered at startup - they will be registered
        // lazily when JS UI tries to access them via isDynamicFeatureInstalled or requestDynamicFeatureInstall
        if (availableFeatures.isNotEmpty()) {
            synchronized(startupAvailableFeatureModules) {
                // These are only marked here; nothing is registered in init. The first
                // isDynamicFeatureInstalled or ensureFeatureReady call for a name moves it into
                // pendingRegistrations.
                startupAvailableFeatureModules.addAll(availableFeatures)
            }
            FS.log_d("DynamicFeatureInstaller", "Marked ${availableFeatures.size} startup features as available for registration verification")
        }
    }

    override fun getName(): String = "DynamicFeatureInstaller"

    override fun onCatalystInstanceDestroy() {
        // Only the listener and session states are released; the registration sets keep their
        // contents.
        splitInstallManager.unregisterListener(splitInstallListener)
        sessionStates.clear()
    }

    /**
     * Allow the JS layer to know whether the host APK was installed from Google Play.
     */
    @ReactMethod
    fun isInstalledFromGooglePlay(promise: Promise) {
        val packageManager = reactContext.packageManager
        val installerPackageName = packageManager.getInstallerPackageName(reactContext.packageName)
        // com.android.vending is the Play Store's package name. A null installer, as for an app
        // with no recorded installer, resolves false.
        promise.resolve(installerPackageName == "com.android.vending")
    }

    @ReactMethod
    fun addListener(_eventName: String) {
        // Keep RN happy for NativeEventEmitter; no-op
    }

    @ReactMethod
    fun removeListeners(_count: Int) {
        // Keep RN happy for NativeEventEmitter; no-op
    }

    /**
     * Determines whether a module is already available.  We defer to `splitInstallManager`
     * first and otherwise check whether the feature's package class can be loaded.
     */
    private fun isFeatureAvailable(featureName: String): Boolean {
        val splitAvailable = splitInstallManager.installedModules.contains(featureName)
        // If split manager says it's not available, check if the package class exists
        val classAvailable = if (!splitAvailable) {
            // The class check lets a feature count as available even when Play reports it missing,
            // as with bundled features.
            packageRegistry.isFeatureClassLoadable(featureName)
        } else {
            true
        }
        return splitAvailable || classAvailable
    }

    /**
     * Registers packages for features that were already installed at startup but haven't been registered yet.
     * This is called when JS UI tries to access a feature module for the first time.
     */
    private fun ensurePendingRegistrations() {
        synchronized(pendingRegistrations) {
            if (pendingRegistrations.isEmpty()) {
                return
            }

            // Iterates over a copy because entries are removed inside the loop.
            for (name in pendingRegistrations.toSet()) {
                // A feature already in flight stays queued so a later call retries it; one already
                // registered is dropped.
                if (beginFeatureRegistration(name)) {
                    FS.log_d("DynamicFeatureInstaller", "Lazy-registering packages for already-installed module: $name")
                    pendingRegistrations.remove(name)
                    reactContext.runOnUiQueueThread {
                        // cleanupSessionState ignores -1, and JS events from this path carry
                        // sessionId -1.
                        try {
                            // No session ID for lazy registration
                            registerFeaturePackages(name, -1)
                        } catch (e: Exception) {
                            SentryLogcatAdapter.e(
                                "DynamicFeatureInstaller",
                                "Failed to lazy-register $name",
                                e
                            )
                            // Releases the in-flight claim and requeues the feature so the next JS
                            // check retries it.
                            markFeatureRegistrationFailed(name, true)
                        }
                    }
                } else if (isFeatureRegistered(name)) {
                    pendingRegistrations.remove(name)
                }
            }
        }
    }

    /**
     * Simple existence check from JS.  React still owns the initial decision of whether to
     * request an install, but this method ensures we can ask the native layer directly.
     * 
     * This will register any pending modules (installed at startup but not yet registered)
     * before returning.
     */
    @ReactMethod
    fun isDynamicFeatureInstalled(featureName: String, promise: Promise) {
        // First, ensure any pending registrations are started
        ensurePendingRegistrations()
        
        // This reports availability, not readiness. Registration starts asynchronously and ends
        // with a READY or FAILED event.
        val isInstalled = isFeatureAvailable(featureName)
        if (isInstalled) {
            // remove returns true only once per name, so a startup feature is queued from here at
            // most once.
            val featureWasAvailableAtStartup = synchronized(startupAvailableFeatureModules) {
                startupAvailableFeatureModules.remove(featureName)
            }
            if (featureWasAvailableAtStartup) {
                synchronized(pendingRegistrations) {
                    pendingRegistrations.add(featureName)
                }
                // A second pass is needed because the first one ran before this feature was
                // queued.
                ensurePendingRegistrations()
            }
        }
        FS.log_d("DynamicFeatureInstaller", "isDynamicFeatureInstalled: feature=$featureName, available=$isInstalled")
        promise.resolve(isInstalled)
    }

    /**
     * Kicks off the Play-Core install workflow.  If the module is already present we
     * short-circuit and resolve immediately, letting the UI skip loading states.
     * Otherwise we stream status updates back to JS via the event emitter.
     * 
     * This will also register any pending modules (installed at startup but not yet registered)
     * before attempting the install.
     */
    @ReactMethod
    fun requestDynamicFeatureInstall(featureName: String, promise: Promise) {
        // First, ensure any pending registrations are started
        ensurePendingRegistrations()
        
        val alreadyInstalled = isFeatureAvailable(featureName)
        FS.log_d("DynamicFeatureInstaller", "requestDynamicFeatureInstall: feature=$featureName, alreadyAvailable=$alreadyInstalled")
        if (alreadyInstalled) {
            FS.log_d("DynamicFeatureInstaller", "Feature $featureName already available, ensuring packages are registered")
            // -1 tells JS that no install session was started. The promise resolves before
            // registration, and readiness arrives as a READY event from ensureFeatureReady.
            promise.resolve(-1)
            // Ensure packages are registered even if feature is already available
            reactContext.runOnUiQueueThread {
                ensureFeatureReady(featureName)
            }
            return
        }

        val request = SplitInstallRequest.newBuilder()
            .addModule(featureName)
            .build()

        FS.log_d("DynamicFeatureInstaller", "Starting install for $featureName")
        val task: Task<Int> = splitInstallManager.startInstall(request)
        
        task.addOnSuccessListener { sessionId ->
            FS.log_d("DynamicFeatureInstaller", "Install started successfully: sessionId=$sessionId for $featureName")
            // Resolves with the Play session id once the session starts; progress and completion
            // arrive later as listener events.
            promise.resolve(sessionId)
        }
        
        task.addOnFailureListener { exception ->
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Install failed for $featureName", exception)
            // When startInstall fails, this rejection is the only signal JS receives.
            promise.reject("INSTALL_FAILED", exception.message, exception)
        }
    }

    /**
     * Some device configurations require explicit user consent before Play installs a module.
     * JS asks us to re-prompt via this method using the most recent session state.
     */
    @ReactMethod
    fun startDynamicFeatureInstallConfirmation(sessionId: Int, promise: Promise) {
        // An id is found only between its first status update and its FAILED, CANCELED or
        // registration end, so finished or unknown ids reject.
        val state = sessionStates[sessionId]
        val activity = currentActivity

        if (state == null || activity == null) {
            promise.reject("CONFIRMATION_FAILED", "Missing activity or session state")
            return
        }

        activity.runOnUiThread {
            // currentActivity is read again on the UI thread because the activity can change
            // between the check above and this runnable.
            val currentActivityForConfirmation = currentActivity
            if (currentActivityForConfirmation == null) {
                promise.reject("CONFIRMATION_FAILED", "Activity became null before confirmation")
                return@runOnUiThread
            }
            // Resolves with the boolean returned by startConfirmationDialogForResult, which tells
            // whether the dialog was started.
            promise.resolve(
                splitInstallManager.startConfirmationDialogForResult(
                    state,
                    currentActivityForConfirmation,
                    DYNAMIC_FEATURE_CONFIRMATION_REQUEST_CODE
                )
            )
        }
    }

    /**
     * Forwards the latest status for a given split-install session to JavaScript.
     */
    private fun emitState(state: SplitInstallSessionState) {
        val status = statusToString(state.status())
        val featureName = state.moduleNames().firstOrNull() ?: "unknown"
        val sessionId = state.sessionId()
        
        FS.log_d("DynamicFeatureInstaller", "Emitting state: sessionId=$sessionId, status=$status, feature=$featureName")
        
        val payload = Arguments.createMap().apply {
            putInt("sessionId", sessionId)
            putString("featureName", featureName)
            putString("status", status)
            putInt("errorCode", state.errorCode())
            // WritableMap has no long setter, so byte counts are sent as doubles; they stay exact
            // up to 2^53 bytes.
            putDouble("bytesDownloaded", state.bytesDownloaded().toDouble())
            putDouble("totalBytes", state.totalBytesToDownload().toDouble())
            // The flag lets JS branch without comparing status strings.
            putBoolean("requiresUserConfirmation", state.status() == SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION)
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_NAME, payload)
    }
    
    /**
     * Safe wrapper for emitState that logs any failure instead of crashing.
     */
    private fun emitStateSafe(state: SplitInstallSessionState) {
        try {
            emitState(state)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to emit state", e)
        }
    }
    
    /**
     * Gets the current session ID for a feature if it's still being tracked.
     */
    private fun getCurrentSessionId(featureName: String): Int {
        // Returns the session of the first tracked state listing the feature, or -1 when none is
        // tracked.
        return sessionStates.values
            .firstOrNull { it.moduleNames().contains(featureName) }
            ?.sessionId()
            ?: -1
    }

    /**
     * Play Core reports status codes as integers. To simplify JS handling we translate them
     * to string tokens.
     */
    private fun statusToString(status: Int): String {
        // Codes not listed fall back to "UNKNOWN".
        return when (status) {
            SplitInstallSessionStatus.UNKNOWN -> "UNKNOWN"
            SplitInstallSessionStatus.PENDING -> "PENDING"
            SplitInstallSessionStatus.DOWNLOADING -> "DOWNLOADING"
            SplitInstallSessionStatus.DOWNLOADED -> "DOWNLOADED"
            SplitInstallSessionStatus.INSTALLING -> "INSTALLING"
            SplitInstallSessionStatus.INSTALLED -> "INSTALLED"
            SplitInstallSessionStatus.FAILED -> "FAILED"
            SplitInstallSessionStatus.CANCELED -> "CANCELED"
            SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> "REQUIRES_USER_CONFIRMATION"
            SplitInstallSessionStatus.CANCELING -> "CANCELING"
            10 -> "POST_INSTALLING"
            11 -> "REQUIRES_PERSONALIZATION"
            else -> "UNKNOWN"
        }
    }

    /**
     * Map of feature modules to the native libraries that are loaded before their packages are registered.
     */
    private val nativeLibrariesToPreload = mapOf(
        "feature_pos_hardware" to listOf(
            "tlvtree",
            "pcl_serial_port",
            "csdkutility",
            "dataformats",
            "commercesecurity",
            "commercetlv",
            "pluginframework",
            "hostmodule-api",
            "transport",
            "hostmodule-manager",
            "hostmodule-unifiedgateway-plugin",
            "hostmodule-registrar-csdk"
        )
    )
    
    /**
     * Loads the native libraries listed for a feature module.
     * 
     * Handles library dependencies by retrying: if a library fails to load, it is retried
     * in the next pass as long as the previous pass loaded at least one library.
     * 
     * @param featureName The name of the feature module (e.g., "feature_pos_hardware")
     */
    private fun preloadNativeLibraries(featureName: String) {
        // Features with no entry skip preloading.
        val libraries = nativeLibrariesToPreload[featureName] ?: return
        
        FS.log_d("DynamicFeatureInstaller", "Preloading ${libraries.size} native libraries for $featureName")
        
        // Try to load libraries, with retries for those that fail due to dependencies
        val remaining = libraries.toMutableList()
        // Starting one above the list size guarantees the first pass runs.
        var maxAttempts = remaining.size + 1  // Prevent infinite loops
        
        // Each pass first sets maxAttempts to the count left before it, so the loop goes on only
        // while a pass loads at least one library. With 12 libraries, pass 1 loads 9 and leaves 3,
        // and since 3 < 12 it continues. If pass 2 loads none, 3 < 3 fails and the loop stops.
        // There are at most n passes for n libraries.
        while (remaining.isNotEmpty() && remaining.size < maxAttempts) {
            maxAttempts = remaining.size
            val iterator = remaining.iterator()
            
            while (iterator.hasNext()) {
                val libName = iterator.next()
                try {
                    // Only UnsatisfiedLinkError is deferred; any other error from loading
                    // propagates out of this method.
                    // A split installed in this process keeps its libraries where only
                    // SplitInstallHelper looks; it falls back to the system loader for the rest.
                    SplitInstallHelper.loadLibrary(reactContext, libName)
                    FS.log_d("DynamicFeatureInstaller", "Preloaded native library: $libName")
                    iterator.remove()
                } catch (e: UnsatisfiedLinkError) {
                    // May fail if dependencies aren't loaded yet, will retry
                    FS.log_d("DynamicFeatureInstaller", "Deferred loading of $libName: ${e.message}")
                }
            }
        }
        
        // Libraries left unloaded are only logged, and package registration still goes ahead.
        if (remaining.isNotEmpty()) {
            SentryLogcatAdapter.w(
                "DynamicFeatureInstaller",
                "Could not preload ${remaining.size} native libraries: $remaining"
            )
        } else {
            FS.log_d("DynamicFeatureInstaller", "Successfully preloaded all ${libraries.size} native libraries for $featureName")
        }
    }

    // Native module registration -----------------------------------------------

    /**
     * Registers a feature module's packages by:
     * 1. Loading packages from the feature module
     * 2. Extracting the native modules contained in each package
     * 3. Registering them directly in the TurboModuleManager's cache (mModuleHolders)
     * This is done dynamically at runtime - TurboModuleManager is created when React starts,
     * but feature modules are installed later, so we must dynamically register them.
     * 
     * This will emit the final state (READY/FAILED) after registration completes, except when
     * no packages could be loaded, in which case the feature is queued for retry.
     */
    private fun registerFeaturePackages(featureName: String, sessionId: Int) {
        try {
            // This runs on every attempt, not just the first, so a just-installed split is visible
            // to this context before its packages are loaded.
            SplitCompat.install(reactContext)

            preloadNativeLibraries(featureName)

            val packages = packageRegistry.loadPackagesForFeature(featureName)
            if (packages.isEmpty()) {
                // Package loading failed - this is NOT a final failure, classloader might not be ready
                // Queue a retry instead of emitting FAILED
                SentryLogcatAdapter.w("DynamicFeatureInstaller", "No packages loaded for $featureName - classloader may not be ready yet, allowing retry")
                // An empty package list counts as retryable. No event is emitted, and the feature
                // waits in pendingRegistrations until the next isDynamicFeatureInstalled or
                // requestDynamicFeatureInstall call.
                markFeatureRegistrationFailed(featureName, shouldRetry = true)
                // The session is dropped now; the later retry emits with sessionId -1.
                cleanupSessionState(sessionId)
                return
            }
            
            // The cast is what gives access to reactHost below; without it the failure is final
            // and is not retried.
            val application = reactContext.applicationContext as? WixApplication
            if (application == null) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to get WixApplication")
                markFeatureRegistrationFailed(featureName, shouldRetry = false)
                // This is a final failure, emit FAILED state
                emitCustomStateSafe("FAILED", featureName, sessionId, -1)
                return
            }
            
            // Get the current ReactContext from ReactHost
            var currentReactContext: ReactContext? = null
            try {
                val reactHost = application.reactHost
                // The method is looked up by name, so a missing method or an invocation error
                // leaves the context null and ends in the final FAILED below.
                val getCurrentReactContextMethod = reactHost.javaClass.getMethod("getCurrentReactContext")
                val context = getCurrentReactContextMethod.invoke(reactHost)
                if (context is ReactContext) {
                    currentReactContext = context
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to get React context from ReactHost", e)
            }
            
            if (currentReactContext == null) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "No current React context available")
                markFeatureRegistrationFailed(featureName, shouldRetry = false)
                emitCustomStateSafe("FAILED", featureName, sessionId, -1)
                return
            }
            
            // markFeatureRegistered runs before READY, so a JS call reacting to READY already
            // finds the feature registered.
            if (registerNativeModules(packages, currentReactContext)) {
                markFeatureRegistered(featureName)
                FS.log_d("DynamicFeatureInstaller", "Registered ${packages.size} packages for $featureName")
                emitCustomStateSafe("READY", featureName, sessionId)
                cleanupSessionState(sessionId)
            } else {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to register native modules for $featureName")
                markFeatureRegistrationFailed(featureName, shouldRetry = false)
                // This is a final failure, emit FAILED state and cleanup
                emitCustomStateSafe("FAILED", featureName, sessionId, -1)
                cleanupSessionState(sessionId)
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to register packages for $featureName", e)
            markFeatureRegistrationFailed(featureName, shouldRetry = false)
            // This is a final failure, emit FAILED state and cleanup
            emitCustomStateSafe("FAILED", featureName, sessionId, -1)
            cleanupSessionState(sessionId)
        }
    }
    
    /**
     * Removes a session from the sessionStates map when it's no longer needed.
     * This should only be called after registration completes (successfully or unsuccessfully).
     */
    private fun cleanupSessionState(sessionId: Int) {
        // -1 marks registrations with no Play session, such as lazy or already-available features.
        if (sessionId != -1) {
            sessionStates.remove(sessionId)
            FS.log_d("DynamicFeatureInstaller", "Removed session $sessionId from sessionStates (registration complete)")
        }
    }

    /**
     * Ensures that a feature module's packages are registered and ready to use.
     * This is called when a feature is already available but we need to ensure packages are registered.
     */
    private fun ensureFeatureReady(featureName: String) {
        if (isFeatureRegistered(featureName)) {
            FS.log_d("DynamicFeatureInstaller", "Packages already registered for $featureName, emitting READY")
            // Packages already registered, emit READY state so UI knows
            emitCustomStateSafe("READY", featureName, -1)
            return
        }

        // If the feature module was present at startup but hasn't been processed yet,
        // promote it to the pendingRegistrations queue so the standard ensurePendingRegistrations()
        // handles it.
        // Moving the name out of the startup set means isDynamicFeatureInstalled will not queue it
        // a second time. The startup lock is released before the pending lock is taken, because
        // ensurePendingRegistrations takes them in the other order.
        val featureWasAvailableAtStartup = synchronized(startupAvailableFeatureModules) {
            startupAvailableFeatureModules.remove(featureName)
        }
        if (featureWasAvailableAtStartup) {
            synchronized(pendingRegistrations) {
                pendingRegistrations.add(featureName)
            }
        }

        // The registration already in flight emits READY or FAILED itself.
        if (isFeatureRegistrationInFlight(featureName)) {
            FS.log_d("DynamicFeatureInstaller", "Registration already in progress for $featureName")
            return
        }

        // If we reach here, the feature is not registered and not in-flight.
        // Queue a registration attempt and trigger the standard pending flow.
        synchronized(pendingRegistrations) {
            pendingRegistrations.add(featureName)
        }
        ensurePendingRegistrations()
    }

    /**
     * Returns true only to the caller that should run registration. A true result marks the
     * feature in flight and clears its startup marker. Every true result must be followed by
     * markFeatureRegistered or markFeatureRegistrationFailed; otherwise the feature stays in
     * flight and later calls skip it.
     */
    private fun beginFeatureRegistration(featureName: String): Boolean {
        synchronized(registeredFeatureModules) {
            if (registeredFeatureModules.contains(featureName)) {
                return false
            }
        }
        synchronized(registeringFeatureModules) {
            if (registeringFeatureModules.contains(featureName)) {
                return false
            }
            registeringFeatureModules.add(featureName)
        }
        synchronized(startupAvailableFeatureModules) {
            startupAvailableFeatureModules.remove(featureName)
        }
        return true
    }

    private fun markFeatureRegistered(featureName: String) {
        synchronized(registeringFeatureModules) {
            registeringFeatureModules.remove(featureName)
        }
        synchronized(registeredFeatureModules) {
            registeredFeatureModules.add(featureName)
        }
    }

    /**
     * With shouldRetry false the feature is not queued, but ensureFeatureReady queues it again
     * when JS next requests the install.
     */
    private fun markFeatureRegistrationFailed(featureName: String, shouldRetry: Boolean) {
        synchronized(registeringFeatureModules) {
            registeringFeatureModules.remove(featureName)
        }
        // The registered mark is cleared too, so a failed feature can be registered again.
        removeFromRegisteredModules(featureName)
        if (shouldRetry) {
            synchronized(pendingRegistrations) {
                pendingRegistrations.add(featureName)
            }
        }
    }

    private fun isFeatureRegistered(featureName: String): Boolean {
        synchronized(registeredFeatureModules) {
            return registeredFeatureModules.contains(featureName)
        }
    }

    private fun isFeatureRegistrationInFlight(featureName: String): Boolean {
        synchronized(registeringFeatureModules) {
            return registeringFeatureModules.contains(featureName)
        }
    }

    private fun removeFromRegisteredModules(featureName: String) {
        synchronized(registeredFeatureModules) {
            registeredFeatureModules.remove(featureName)
            FS.log_d("DynamicFeatureInstaller", "Removed $featureName from registeredFeatureModules due to failure")
        }
    }

    /**
     * Registers native modules from packages into the TurboModuleManager's cache.
     * This is called dynamically when feature modules are installed, because TurboModuleManager
     * is created at app startup but feature modules are installed later.
     * 
     * TurboModuleManager caches modules in mModuleHolders.
     * We register all modules from the feature module into this cache so they're immediately available.
     */
    private fun registerNativeModules(
        packages: List<ReactPackage>,
        reactContext: ReactContext
    ): Boolean {
        return try {
            if (packages.isEmpty()) {
                FS.log_d("DynamicFeatureInstaller", "No packages to register")
                return true
            }

            // Get TurboModuleManager from the current ReactInstance
            val application = reactContext.applicationContext as? WixApplication
            if (application == null) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to get WixApplication for module registration")
                return false
            }

            val reactHost = application.reactHost
            // getDeclaredField searches only the object's own class. If any of these private
            // fields is missing, NoSuchFieldException reaches the outer catch, false is returned,
            // and the feature is reported FAILED.
            val reactInstanceField = reactHost.javaClass.getDeclaredField("mReactInstance")
            reactInstanceField.isAccessible = true
            val reactInstance = reactInstanceField.get(reactHost)
            if (reactInstance == null) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "ReactInstance is null")
                return false
            }

            val turboModuleManagerField = reactInstance.javaClass.getDeclaredField("mTurboModuleManager")
            turboModuleManagerField.isAccessible = true
            val turboModuleManager = turboModuleManagerField.get(reactInstance)
            if (turboModuleManager == null) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "TurboModuleManager is null")
                return false
            }

            // Get mModuleHolders (map that caches ModuleHolder by name)
            val moduleHoldersField = turboModuleManager.javaClass.getDeclaredField("mModuleHolders")
            moduleHoldersField.isAccessible = true
            val moduleHoldersObj = moduleHoldersField.get(turboModuleManager)
            // Generics are erased, so this cast only checks that the field holds a Map; key and
            // value types are not verified.
            val moduleHolders = moduleHoldersObj as? MutableMap<Any, Any> ?: run {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "mModuleHolders is null")
                return false
            }

            // Get ModuleHolder class and its methods
            val moduleHolderClass = Class.forName("com.facebook.react.internal.turbomodule.core.TurboModuleManager\$ModuleHolder")
            val moduleHolderConstructor = moduleHolderClass.getDeclaredConstructor()
            moduleHolderConstructor.isAccessible = true
            val setModuleMethod = moduleHolderClass.getDeclaredMethod("setModule", NativeModule::class.java)
            setModuleMethod.isAccessible = true
            val endCreatingModuleMethod = moduleHolderClass.getDeclaredMethod("endCreatingModule")
            endCreatingModuleMethod.isAccessible = true

            // Register each module from the packages into the TurboModuleManager cache
            var registeredCount = 0
            val moduleNames = mutableListOf<String>()
            val registeredModules = mutableMapOf<String, NativeModule>()
            for (pkg in packages) {
                // This cast throws if the context obtained from ReactHost is not a
                // ReactApplicationContext; the outer catch then returns false.
                val modules = getModulesFromPackage(pkg, reactContext as ReactApplicationContext)
                for (module in modules) {
                    val moduleName = module.name
                    
                    // Create a ModuleHolder instance
                    val moduleHolder = moduleHolderConstructor.newInstance()
                    
                    // Set the module instance and mark its creation as finished
                    setModuleMethod.invoke(moduleHolder, module)
                    endCreatingModuleMethod.invoke(moduleHolder)
                    
                    // Call initialize() on the module before it is exposed
                    module.initialize()
                    
                    // Put the ModuleHolder into the cache map
                    synchronized(moduleHolders) {
                        // An existing holder under the same module name is replaced, so the newest
                        // module takes over that name in this cache.
                        moduleHolders[moduleName] = moduleHolder
                    }
                    registeredCount++
                    moduleNames.add(moduleName)
                    registeredModules[moduleName] = module
                    
                    FS.log_d("DynamicFeatureInstaller", "Registered module in TurboModuleManager cache: $moduleName")
                }
            }

            // Delegate registration below catches and logs its own failures and never changes this
            // method's result.
            FS.log_d("DynamicFeatureInstaller", "Successfully registered $registeredCount modules via TurboModuleManager cache")

            // Also try to register with the delegate's internal structures
            registerWithDelegate(turboModuleManager, registeredModules)

            // Validation: Check if all registered modules are accessible in moduleHolders
            val failedModules = mutableListOf<String>()
            // Only presence by name is checked, so a holder already stored under the same name
            // also passes.
            synchronized(moduleHolders) {
                for (moduleName in moduleNames) {
                    if (!moduleHolders.containsKey(moduleName)) {
                        failedModules.add(moduleName)
                        SentryLogcatAdapter.e("DynamicFeatureInstaller", "Validation failed: $moduleName not found in moduleHolders after registration")
                    }
                }
            }
            
            if (failedModules.isNotEmpty()) {
                SentryLogcatAdapter.e("DynamicFeatureInstaller", "Registration validation failed for ${failedModules.size} module(s): ${failedModules.joinToString()}")
                return false
            }

            FS.log_d("DynamicFeatureInstaller", "Validation passed: all $registeredCount modules verified in TurboModuleManager cache")
            true
        } catch (e: Exception) {
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to register native modules", e)
            false
        }
    }

    /**
     * Attempts to register modules with the TurboModuleManagerDelegate's internal structures.
     * 
     * The delegate has mModuleProviders (list of ModuleProviders) and mPackageModuleInfos (map).
     * We add a ModuleProvider that can provide our dynamically registered modules.
     */
    private fun registerWithDelegate(
        turboModuleManager: Any,
        modules: Map<String, NativeModule>
    ) {
        try {
            // Get the delegate from TurboModuleManager
            val delegateField = turboModuleManager.javaClass.getDeclaredField("mDelegate")
            delegateField.isAccessible = true
            val delegate = delegateField.get(turboModuleManager)
            if (delegate == null) {
                SentryLogcatAdapter.w("DynamicFeatureInstaller", "TurboModuleManager delegate is null, skipping delegate registration")
                return
            }

            // Get mModuleProviders from the delegate (List of ModuleProviders)
            val delegateClass = delegate.javaClass
            // Only the delegate's own class and its direct superclass are searched. If the
            // superclass lacks the field too, NoSuchFieldException reaches the outer catch and
            // delegate registration is skipped.
            val moduleProvidersField = try {
                delegateClass.getDeclaredField("mModuleProviders")
            } catch (e: NoSuchFieldException) {
                // Maybe it's in a superclass
                delegateClass.superclass?.getDeclaredField("mModuleProviders")
            }
            
            if (moduleProvidersField == null) {
                SentryLogcatAdapter.w("DynamicFeatureInstaller", "Could not find mModuleProviders field in delegate")
                return
            }

            moduleProvidersField.isAccessible = true
            val moduleProvidersObj = moduleProvidersField.get(delegate)
            val moduleProviders = moduleProvidersObj as? MutableList<Any> ?: run {
                SentryLogcatAdapter.w("DynamicFeatureInstaller", "mModuleProviders is null")
                return
            }

            // Get mPackageModuleInfos from the delegate
            val packageModuleInfosField = try {
                delegateClass.getDeclaredField("mPackageModuleInfos")
            } catch (e: NoSuchFieldException) {
                delegateClass.superclass?.getDeclaredField("mPackageModuleInfos")
            }
            
            if (packageModuleInfosField == null) {
                SentryLogcatAdapter.w("DynamicFeatureInstaller", "Could not find mPackageModuleInfos field in delegate")
                return
            }

            packageModuleInfosField.isAccessible = true
            val packageModuleInfosObj = packageModuleInfosField.get(delegate)
            val packageModuleInfos = packageModuleInfosObj as? MutableMap<Any, Map<String, Any>> ?: run {
                SentryLogcatAdapter.w("DynamicFeatureInstaller", "mPackageModuleInfos is null")
                return
            }

            // Create a ModuleProvider proxy that can provide our dynamically registered modules
            // ModuleProvider is an interface with a getModule(String name) method
            val moduleProviderClass = Class.forName("com.facebook.react.ReactPackageTurboModuleManagerDelegate\$ModuleProvider")
            
            // equals and hashCode are identity-based so the proxy works as a key in
            // mPackageModuleInfos and stays distinct from other providers. Any other interface
            // method returns null.
            val moduleProviderProxy = Proxy.newProxyInstance(
                moduleProviderClass.classLoader,
                arrayOf(moduleProviderClass)
            ) { proxy, method, args ->
                when (method.name) {
                    "toString" -> "DynamicFeatureModuleProvider(modules=${modules.keys.sorted()})"
                    "equals" -> proxy === args?.getOrNull(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    "getModule" -> {
                        if (args != null && args.isNotEmpty()) {
                            // Names not in this batch of modules yield null.
                            modules[args[0] as String]
                        } else {
                            null
                        }
                    }
                    else -> null
                }
            }

            // Create ReactModuleInfo for each module
            // ReactModuleInfo constructor: (String name, String className, boolean, boolean, boolean, boolean isTurboModule)
            val reactModuleInfoClass = ReactModuleInfo::class.java
            // Kotlin's Boolean::class.java is the primitive boolean type, so this matches a
            // constructor taking four primitive booleans, not java.lang.Boolean.
            val reactModuleInfoConstructor = reactModuleInfoClass.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Boolean::class.java,
                Boolean::class.java,
                Boolean::class.java,
                Boolean::class.java
            )
            reactModuleInfoConstructor.isAccessible = true

            val moduleInfos = mutableMapOf<String, ReactModuleInfo>()
            for ((moduleName, module) in modules) {
                val moduleClass = module.javaClass
                val isTurboModule = TurboModule::class.java.isAssignableFrom(moduleClass)
                
                // The last flag comes from whether the module class implements TurboModule; the
                // other three are fixed for every module.
                val moduleInfo = reactModuleInfoConstructor.newInstance(
                    moduleName,
                    moduleClass.name,
                    true,
                    false,
                    false,
                    isTurboModule
                )
                
                moduleInfos[moduleName] = moduleInfo
                FS.log_d("DynamicFeatureInstaller", "Created ReactModuleInfo for $moduleName (isTurboModule=$isTurboModule)")
            }

            // Add our proxy to mModuleProviders
            synchronized(moduleProviders) {
                // Each successful call adds a new proxy and a new map entry, and nothing here
                // removes them. Registering a feature again adds another provider.
                moduleProviders.add(moduleProviderProxy)
            }

            // Register the module infos in mPackageModuleInfos, keyed by the proxy added to mModuleProviders
            synchronized(packageModuleInfos) {
                packageModuleInfos[moduleProviderProxy] = moduleInfos
            }

            FS.log_d("DynamicFeatureInstaller", "Successfully registered ${modules.size} modules with TurboModuleManagerDelegate")
        } catch (e: Exception) {
            // This is not critical - modules in the cache should still work
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to register with delegate (modules may still work via cache)", e)
        }
    }

    /**
     * Extracts native modules from a ReactPackage.
     * If the package exposes a ReactModuleInfoProvider, getModule(String, ReactApplicationContext)
     * is called for each module name; otherwise createNativeModules() is used.
     */
    private fun getModulesFromPackage(
        pkg: ReactPackage,
        reactContext: ReactApplicationContext
    ): List<NativeModule> {
        return try {
            // Try to get ReactModuleInfoProvider via reflection
            val getProviderMethod = try {
                // getMethod finds only public methods, inherited ones included; packages without
                // this method use createNativeModules.
                pkg.javaClass.getMethod("getReactModuleInfoProvider")
            } catch (e: NoSuchMethodException) {
                null
            }

            if (getProviderMethod == null) {
                return pkg.createNativeModules(reactContext)
            }

            // A null provider, or an empty or non-Map result below, also falls back to
            // createNativeModules.
            val provider = getProviderMethod.invoke(pkg) ?: return pkg.createNativeModules(reactContext)
            val getModuleInfosMethod = provider.javaClass.getMethod("getReactModuleInfos")
            val moduleInfos = getModuleInfosMethod.invoke(provider) as? Map<*, *>
            if (moduleInfos.isNullOrEmpty()) {
                return pkg.createNativeModules(reactContext)
            }

            // Call getModule(String, ReactApplicationContext) for each module name
            val getModuleMethod = pkg.javaClass.getMethod("getModule", String::class.java, ReactApplicationContext::class.java)
            val modules = mutableListOf<NativeModule>()
            for (key in moduleInfos.keys) {
                // A non-String key throws ClassCastException outside the inner try, so the whole
                // package yields an empty list.
                val moduleName = key as String?
                try {
                    // A failing or null module is skipped; the package's other modules are still
                    // returned.
                    val module = getModuleMethod.invoke(pkg, moduleName, reactContext) as? NativeModule
                    if (module != null) {
                        modules.add(module)
                        FS.log_d("DynamicFeatureInstaller", "Got module via getModule(): $moduleName")
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.w("DynamicFeatureInstaller", "Failed to get module $moduleName via getModule()", e)
                }
            }
            modules
        } catch (e: UnsupportedOperationException) {
            // This comes from createNativeModules on a fallback path; the package then contributes
            // no modules.
            SentryLogcatAdapter.w("DynamicFeatureInstaller", "Package ${pkg.javaClass.name} doesn't support createNativeModules and couldn't get modules via getModule()")
            emptyList()
        } catch (e: Exception) {
            SentryLogcatAdapter.w("DynamicFeatureInstaller", "Failed to get modules from package ${pkg.javaClass.name}", e)
            emptyList()
        }
    }

    /**
     * Emits a custom state event to JavaScript.
     * Used for states like "READY" that signal completion after all setup (e.g., package registration) is done.
     */
    private fun emitCustomState(status: String, featureName: String, sessionId: Int, errorCode: Int = 0) {
        FS.log_d("DynamicFeatureInstaller", "Emitting custom state: sessionId=$sessionId, status=$status, feature=$featureName, errorCode=$errorCode")
        
        // Custom states report zero progress and, by default, errorCode 0; failure paths pass -1.
        val payload = Arguments.createMap().apply {
            putInt("sessionId", sessionId)
            putString("featureName", featureName)
            putString("status", status)
            putInt("errorCode", errorCode)
            putDouble("bytesDownloaded", 0.0)
            putDouble("totalBytes", 0.0)
            putBoolean("requiresUserConfirmation", false)
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_NAME, payload)
    }
    
    /**
     * Safe wrapper for emitCustomState that catches any crashes.
     */
    private fun emitCustomStateSafe(status: String, featureName: String, sessionId: Int, errorCode: Int = 0) {
        try {
            emitCustomState(status, featureName, sessionId, errorCode)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("DynamicFeatureInstaller", "Failed to emit custom state: $status", e)
        }
    }

}
