/*
 * Picks one JavaScript bundle for each module and loads it into a React Native host. Candidate
 * bundles come from three places: the app's 'bundles' assets, files under filesDir/bundles, and a
 * dev subfolder inside it. Each source is mapped by the module name that comes before the first
 * '@'. loadModuleBundles walks the asset map, where a dev bundle wins outright and a downloaded
 * bundle is used only when its semantic version is newer than the asset's. Bundles are loaded
 * through the host's private loadBundle method, and both the host and that method are reached by
 * reflection, so those lookups must succeed before any bundle is loaded.
 */
package com.alrolio

import com.facebook.react.ReactHost
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.ReactContext
import com.fullstory.FS
import com.alrolio.utilities.SemVerUtils
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.lang.reflect.Method

object MultiBundleLoader {
  private const val LOG_TAG = "MultiBundleLoader"

  /**
   * Extracts the core module name from a bundle name: the part before the first '@'.
   */
  private fun extractCoreModuleName(bundleName: String): String {
    FS.log_d(LOG_TAG, "Extracted core module name '${bundleName.split("@").firstOrNull()}' from bundle '$bundleName'")
    return bundleName.split("@").firstOrNull() ?: bundleName
  }

  /**
   * Extracts the version from a bundle name: the second '@'-separated component,
   * or an empty string when there are fewer than three components.
   */
  private fun extractVersion(bundleName: String): String {
    val components = bundleName.split("@")
    val version = if (components.size >= 3) components[1] else ""
    FS.log_d(LOG_TAG, "Extracted version '$version' from bundle '$bundleName' (components: $components)")
    return version
  }

  /**
   * Gets the list of downloaded bundles from the filesystem.
   */
  private fun getDownloadedBundles(downloadedBundlesPath: String): List<String> {
    FS.log_d(LOG_TAG, "Downloaded bundles directory path: $downloadedBundlesPath")
    val bundlesDir = File(downloadedBundlesPath)
    FS.log_d(LOG_TAG, "Downloaded bundles directory exists: ${bundlesDir.exists()}, isDirectory: ${bundlesDir.isDirectory}")

    // File.list returns null when the path is missing or is not a directory, and that null becomes
    // an empty list below. Its entries include subdirectory names, so the dev folder also shows up
    // here as an ordinary entry.
    val downloadedBundles = bundlesDir.list()
    FS.log_d(LOG_TAG, "Downloaded bundles count: ${downloadedBundles?.size ?: 0}")
    downloadedBundles?.let {
      FS.log_d(LOG_TAG, "Downloaded bundles: ${it.toList()}")
    } ?: FS.log_d(LOG_TAG, "No downloaded bundles found or directory doesn't exist")

    return downloadedBundles?.toList() ?: emptyList()
  }

  /**
   * Processes and maps asset bundles by their core module names.
   */
  private fun buildAssetBundleMap(context: ReactContext): Map<String, String> {
    FS.log_d(LOG_TAG, "Building asset bundle map...")
    val assetBundles = getModuleBundles(context)
    val assetBundleMap = mutableMapOf<String, String>()

    FS.log_d(LOG_TAG, "Asset bundles count: ${assetBundles?.size ?: 0}")
    FS.log_d(LOG_TAG, "Asset bundles: ${assetBundles?.toList()}")

    // Keyed by core name, so when two asset bundles share a core name, the one listed later
    // replaces the earlier one. A null listing leaves the map empty.
    assetBundles?.forEach { bundleName ->
      val coreModuleName = extractCoreModuleName(bundleName)
      assetBundleMap[coreModuleName] = bundleName
      FS.log_d(LOG_TAG, "Added asset bundle - core: '$coreModuleName', bundle: '$bundleName'")
    }

    return assetBundleMap
  }

  /**
   * Processes and maps downloaded bundles by their core module names.
   */
  private fun buildDownloadedBundleMap(downloadedBundles: List<String>): Map<String, String> {
    FS.log_d(LOG_TAG, "Building downloaded bundle map...")
    val downloadedBundleMap = mutableMapOf<String, String>()

    // As with assets, a later file with the same core name overwrites an earlier one.
    downloadedBundles.forEach { bundleName ->
      val coreModuleName = extractCoreModuleName(bundleName)
      downloadedBundleMap[coreModuleName] = bundleName
      FS.log_d(LOG_TAG, "Added downloaded bundle - core: '$coreModuleName', bundle: '$bundleName'")
    }

    return downloadedBundleMap
  }

  /**
   * Builds a map of modules that have a bundle inside the dev subdirectory.
   */
  private fun buildDevBundleMap(downloadedBundlesPath: String): Map<String, String> {
    FS.log_d(LOG_TAG, "Building dev bundle map...")
    val devBundleMap = mutableMapOf<String, String>()

    val devBundlesPath = "$downloadedBundlesPath/dev"
    FS.log_d(LOG_TAG, "Dev bundles path: $devBundlesPath")
    val devBundlesDir = File(devBundlesPath)

    // If the dev folder is missing or is not a directory, the map stays empty, and every module
    // falls back to the asset-or-downloaded choice.
    if (devBundlesDir.exists() && devBundlesDir.isDirectory) {
      val devBundles = devBundlesDir.list()
      if (devBundles != null && devBundles.isNotEmpty()) {
        FS.log_d(LOG_TAG, "Found dev bundles: ${devBundles.toList()}")
        devBundles.forEach { bundleName ->
          val coreModuleName = extractCoreModuleName(bundleName)
          devBundleMap[coreModuleName] = bundleName
          FS.log_d(LOG_TAG, "Added dev bundle - core: '$coreModuleName', bundle: '$bundleName'")
        }
      } else {
        FS.log_d(LOG_TAG, "Dev bundles directory is empty")
      }
    } else {
      FS.log_d(LOG_TAG, "Dev bundles directory does not exist")
    }

    return devBundleMap
  }

  /**
   * Selects the best bundle for a module based on version comparison.
   */
  private fun selectBestBundleForModule(
    coreModuleName: String,
    assetBundle: String,
    downloadedBundle: String?
  ): Pair<String, Boolean> {
    FS.log_d(LOG_TAG, "Processing core module: '$coreModuleName'")
    FS.log_d(LOG_TAG, "Asset bundle: '$assetBundle'")
    FS.log_d(LOG_TAG, "Downloaded bundle: ${downloadedBundle ?: "(none)"}")

    // Check if module is downloaded and if downloaded version is newer
    if (downloadedBundle != null) {
      val assetVersion = extractVersion(assetBundle)
      val downloadedVersion = extractVersion(downloadedBundle)

      FS.log_d(LOG_TAG, "Version comparison - asset: '$assetVersion', downloaded: '$downloadedVersion'")

      // Use semver to properly compare versions
      val assetVersionParsed = SemVerUtils.SemVer(assetVersion)
      val downloadedVersionParsed = SemVerUtils.SemVer(downloadedVersion)

      val comparison = downloadedVersionParsed.compareTo(assetVersionParsed)

      // The downloaded bundle must be strictly newer to win. For example, downloaded '2.1.0'
      // against asset '2.0.5' gives comparison > 0, while equal versions keep the asset bundle.
      if (comparison > 0) {
        FS.log_d(LOG_TAG, "Downloaded version is newer, using downloaded bundle: $downloadedBundle")
        return Pair(downloadedBundle, true)
      }
    }

    FS.log_d(LOG_TAG, "Using asset bundle: $assetBundle")
    return Pair(assetBundle, false)
  }

  /**
   * Loads a bundle from the specified path.
   */
  private fun loadBundleAtPath(
    bundleToLoad: String,
    isDownloaded: Boolean,
    downloadedBundlesPath: String,
    context: ReactContext,
    reactHost: ReactHost,
    loadBundleMethod: Method
  ): Boolean {
    FS.log_d(LOG_TAG, "Selected bundle to load: '$bundleToLoad', isDownloaded: $isDownloaded")

    // The caller also sets isDownloaded for dev bundles, passing the dev directory as
    // downloadedBundlesPath, so those bundles take this filesystem branch too.
    if (isDownloaded) {
      val downloadedPath = "$downloadedBundlesPath/$bundleToLoad"
      FS.log_d(LOG_TAG, "Loading downloaded bundle from path: $downloadedPath")

      val bundleFile = File(downloadedPath)
      FS.log_d(LOG_TAG, "Downloaded bundle file exists: ${bundleFile.exists()}, size: ${if (bundleFile.exists()) bundleFile.length() else 0} bytes")

      // A missing file returns false before any reflective call is made.
      if (!bundleFile.exists()) {
        SentryLogcatAdapter.e(LOG_TAG, "ERROR - Downloaded bundle file does not exist at path: $downloadedPath")
        return false
      }

      return try {
        // Calls the host's private loadBundle with a file loader, using the same path as both file
        // name and source URL. Failures, including exceptions wrapped by Method.invoke, are caught
        // here, so one bad bundle does not stop the caller's loop.
        loadBundleMethod.invoke(reactHost, JSBundleLoader.createFileLoader(downloadedPath, downloadedPath, false))
        FS.log_d(LOG_TAG, "Successfully initiated loading of downloaded bundle: $bundleToLoad")
        true
      } catch (e: Exception) {
        SentryLogcatAdapter.e(LOG_TAG, "ERROR - Failed to load downloaded bundle: $bundleToLoad", e)
        false
      }
    } else {
      FS.log_d(LOG_TAG, "Loading asset bundle: $bundleToLoad")

      return try {
        val assetBundles = context.assets.list("bundles")
        val bundleExists = assetBundles?.contains(bundleToLoad) == true
        FS.log_d(LOG_TAG, "Asset bundle exists: $bundleExists")

        if (bundleExists) {
          loadBundleMethod.invoke(reactHost,
            JSBundleLoader.createAssetLoader(context, "assets://bundles/${bundleToLoad}", false))
          FS.log_d(LOG_TAG, "Successfully initiated loading of asset bundle: $bundleToLoad")
          true
        } else {
          SentryLogcatAdapter.e(LOG_TAG, "ERROR - Asset bundle does not exist: $bundleToLoad")
          false
        }
      } catch (e: Exception) {
        SentryLogcatAdapter.e(LOG_TAG, "ERROR - Failed to load asset bundle: $bundleToLoad", e)
        false
      }
    }
  }

  /**
   * Entry point. It resolves the React host and its loadBundle method once, builds the three
   * bundle maps, and then loads one bundle for each module found in the assets.
   */
  fun loadModuleBundles(context: ReactContext) {
    FS.log_d(LOG_TAG, "Starting bundle loading")
    try {
      val reactHost = getReactHost(context)
      // getDeclaredMethod searches only the runtime class itself, not its superclasses. A failure
      // here or in getReactHost jumps to the catch below, and then no bundle is loaded.
      val loadBundleMethod: Method = reactHost.javaClass.getDeclaredMethod(
        "loadBundle",
        JSBundleLoader::class.java
      )
      loadBundleMethod.isAccessible = true

      // Downloaded bundles live under filesDir/bundles, and dev bundles one level deeper in
      // filesDir/bundles/dev.
      val downloadedBundlesPath = context.filesDir.path + "/bundles"
      val downloadedBundles = getDownloadedBundles(downloadedBundlesPath)
      val assetBundleMap = buildAssetBundleMap(context)
      val downloadedBundleMap = buildDownloadedBundleMap(downloadedBundles)
      val devBundleMap = buildDevBundleMap(downloadedBundlesPath)

      FS.log_d(LOG_TAG, "Asset bundle map: $assetBundleMap")
      FS.log_d(LOG_TAG, "Downloaded bundle map: $downloadedBundleMap")
      FS.log_d(LOG_TAG, "Dev bundles map: $devBundleMap")

      FS.log_d(LOG_TAG, "Starting bundle selection and loading...")
      // Only modules that appear in the asset map are loaded. A downloaded or dev bundle whose
      // core name has no asset counterpart is ignored.
      assetBundleMap.forEach { (coreModuleName, assetBundle) ->
        val downloadedBundle = downloadedBundleMap[coreModuleName]
        val devBundle = devBundleMap[coreModuleName]

        // A dev bundle takes precedence over both the asset and the downloaded bundle, with no
        // version comparison.
        if (devBundle != null) {
          FS.log_d(LOG_TAG, "Dev bundle found for '$coreModuleName': $devBundle")
          val devBundlesPath = "${downloadedBundlesPath}/dev"
          // Passing true sends the dev bundle through the file-loader branch, with the dev
          // directory as its base path.
          loadBundleAtPath(devBundle, true, devBundlesPath, context, reactHost, loadBundleMethod)
        } else {
          val (bundleToLoad, isDownloaded) = selectBestBundleForModule(coreModuleName, assetBundle, downloadedBundle)
          loadBundleAtPath(bundleToLoad, isDownloaded, downloadedBundlesPath, context, reactHost, loadBundleMethod)
        }
      }

      FS.log_d(LOG_TAG, "Finished processing all bundles")
    } catch (e: Exception) {
      SentryLogcatAdapter.e(LOG_TAG, "Exception occurred during bundle loading", e)
      SentryLogcatAdapter.e(LOG_TAG, "Exception message: ${e.message}")
      SentryLogcatAdapter.e(LOG_TAG, "Exception stack trace: ${e.stackTrace.joinToString("\n")}")
    }
  }

  private fun getModuleBundles(context: ReactContext): List<String>? {
    return try {
      // Any name containing 'polyfill' is dropped, so such bundles are never mapped or loaded by
      // this code. A listing failure returns null, which buildAssetBundleMap treats as having no
      // bundles.
      val filteredBundles = context.assets.list("bundles")?.filterNot { it.contains("polyfill") }
      FS.log_d(LOG_TAG, "Raw asset bundles: ${filteredBundles?.toList()}")
      FS.log_d(LOG_TAG, "Filtered asset bundles (excluding polyfill): ${filteredBundles?.toList()}")
      filteredBundles
    } catch (e: Exception) {
      SentryLogcatAdapter.e(LOG_TAG, "Error listing asset bundles", e)
      null
    }
  }

  @Throws(
    IllegalAccessException::class,
    NoSuchFieldException::class
  )
  private fun getReactHost(reactContext: ReactContext): ReactHost {
    // Reads the private mReactHost field declared on the context's runtime class. getDeclaredField
    // does not search superclasses, so it throws NoSuchFieldException if the field is declared
    // elsewhere, and loadModuleBundles catches that exception.
    val mReactHostField = reactContext.javaClass.getDeclaredField("mReactHost")
    mReactHostField.isAccessible = true
    return mReactHostField[reactContext] as ReactHost
  }
}
