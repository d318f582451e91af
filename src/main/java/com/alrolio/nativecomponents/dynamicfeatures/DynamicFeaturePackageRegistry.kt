/*
 * Turns feature module names into React packages through reflection. Names come from split-install
 * modules starting with "feature_" plus mapped features whose provider class can be loaded. Each
 * name maps to a provider class name, and the class is instantiated once and cached per feature.
 * Its getPackages method is then called with the config, a String client id, or no arguments, in
 * that order of preference. Each failure is logged and gives an empty list, so one broken feature
 * doesn't stop the others.
 */
package com.alrolio.nativecomponents.dynamicfeatures

import android.content.Context
import com.facebook.react.ReactPackage
import com.fullstory.FS
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.alrolio.BuildConfig
import io.sentry.android.core.SentryLogcatAdapter
import java.lang.reflect.Method
import java.util.Locale

class DynamicFeaturePackageRegistry(private val context: Context) {

  /**
   * Only successful loads are cached, so a feature whose provider failed is looked up again on the
   * next call.
   */
  private val loadedProviders = mutableMapOf<String, Any>()

  // Map feature module name to provider class name
  // Feature modules follow pattern: feature_[name]_[subname] -> com.alrolio.[name].[subname].[Name][Subname]PackagesProvider
  // Example: feature_super_market_readiness -> com.alrolio.super.market.readiness.SuperMarketReadinessPackagesProvider
  private val providerClassMapping = mapOf(
    "feature_pos_hardware" to "com.alrolio.featurepos.FeaturePosPackagesProvider"
  )

  private fun getProviderClassName(featureName: String): String {
    // First check explicit mapping
    providerClassMapping[featureName]?.let { return it }

    // Fallback: auto-generate class name from feature name
    // feature_super_market_readiness -> com.alrolio.super.market.readiness.SuperMarketReadinessPackagesProvider
    val parts = featureName.removePrefix("feature_").split("_")
    val packagePath = parts.joinToString(".")
    // Locale.ROOT keeps the casing independent of the device locale. Example:
    // feature_super_market_readiness gives parts super, market and readiness, package
    // com.alrolio.super.market.readiness and class SuperMarketReadinessPackagesProvider.
    val className = parts.joinToString("") { it.lowercase(Locale.ROOT).replaceFirstChar { c -> c.uppercase(Locale.ROOT) } }
    return "com.alrolio.$packagePath.${className}PackagesProvider"
  }

  fun loadPackagesForFeature(featureName: String, config: Any? = null): List<ReactPackage> {
    val provider = loadedProviders[featureName]

    if (provider != null) {
      return invokeGetPackages(provider, config)
    }

    return try {
      val providerClass = Class.forName(getProviderClassName(featureName))
      // The provider needs a public no-argument constructor; any other construction failure goes
      // to the generic catch below.
      val newProvider = providerClass.getConstructor().newInstance()
      loadedProviders[featureName] = newProvider
      invokeGetPackages(newProvider, config)
    } catch (e: ClassNotFoundException) {
      FS.log_d("DynamicFeaturePackageRegistry", "Provider not found for $featureName: ${getProviderClassName(featureName)}")
      emptyList()
    } catch (e: Exception) {
      SentryLogcatAdapter.w("DynamicFeaturePackageRegistry", "Failed to load provider for $featureName", e)
      emptyList()
    }
  }

  private fun invokeGetPackages(provider: Any, config: Any?): List<ReactPackage> {
    return try {
      val getPkgMethod: Method = if (config != null) {
        // getMethod needs an exact parameter type, so a getPackages declared with a supertype of
        // the config's runtime class isn't found, and the outer catch returns an empty list.
        provider::class.java.getMethod("getPackages", config::class.java)
      } else {
        try {
          // Without a config, this takes the String variant if present, else the no-arg one; if
          // neither exists, the outer catch returns an empty list.
          provider::class.java.getMethod("getPackages", String::class.java)
        } catch (e: NoSuchMethodException) {
          provider::class.java.getMethod("getPackages")
        }
      }

      val result = when {
        config != null -> getPkgMethod.invoke(provider, config)
        else -> {
          // Preferred: single-String-arg variant
          try {
            val getPkgStrMethod = provider::class.java.getMethod("getPackages", String::class.java)

            // The client id comes from BuildConfig.squareClientId, else from the square_client_id
            // string resource under package "com.alrolio", else it is an empty string.
            val clientId = try {
              val buildConfigClass = BuildConfig::class.java
              // A missing field throws and leads to the resource fallback, while a null or
              // non-String value becomes "".
              val field = buildConfigClass.getField("squareClientId")
              (field.get(null) as? String).orEmpty()
            } catch (e: Exception) {
              try {
                val resId = context.resources.getIdentifier("square_client_id", "string", "com.alrolio")
                if (resId != 0) context.resources.getString(resId) else ""
              } catch (e: Exception) {
                ""
              }
            }
            getPkgStrMethod.invoke(provider, clientId)
          } catch (e: NoSuchMethodException) {
            // Fallback: no-arg variant
            getPkgMethod.invoke(provider)
          }
        }
      }

      // Elements that aren't ReactPackage are dropped, and a result that isn't a List gives an
      // empty list.
      when (result) {
        is List<*> -> result.mapNotNull { it as? ReactPackage }
        else -> emptyList()
      }
    } catch (e: Exception) {
      SentryLogcatAdapter.w("DynamicFeaturePackageRegistry", "Failed to invoke getPackages", e)
      emptyList()
    }
  }

  /**
   * Only checks that the class loads; nothing is created or cached.
   */
  fun isFeatureClassLoadable(featureName: String): Boolean {
    return try {
      Class.forName(getProviderClassName(featureName))
      true
    } catch (e: ClassNotFoundException) {
      false
    }
  }

  fun discoverBundledFeatures(): Set<String> {
    // Only mapped names are checked, so features with generated class names are found only through
    // split install.
    return providerClassMapping.keys.filter { isFeatureClassLoadable(it) }.toSet()
  }

  fun loadAllInstalledFeaturePackages(): List<ReactPackage> {
    val allPackages = mutableListOf<ReactPackage>()
    val installedFeatures = getInstalledFeatureModules()

    installedFeatures.forEach { featureName ->
      allPackages.addAll(loadPackagesForFeature(featureName))
    }

    return allPackages
  }

  private fun getInstalledFeatureModules(): List<String> {
    val dynamicallyInstalled = try {
      val splitInstallManager = SplitInstallManagerFactory.create(context)
      val installedModules = splitInstallManager.installedModules
      // A set keeps a feature that is both installed and bundled from being loaded twice.
      installedModules.filter { it.startsWith("feature_") }.toMutableSet()
    } catch (e: Exception) {
      SentryLogcatAdapter.w("DynamicFeaturePackageRegistry", "Failed to get installed modules: ${e.message}")
      mutableSetOf()
    }
    // Bundled features are still added when the split-install query failed.
    val bundledFeatures = discoverBundledFeatures()
    dynamicallyInstalled.addAll(bundledFeatures)
    return dynamicallyInstalled.toList()
  }
}
