/*
 * Exposes a React Native module named "BrandedApps" that hands JavaScript a map of branding
 * constants, mostly read from string resources with an empty-string default. The meta site id is
 * resolved from three sources: a launch-intent extra, then a value in WixSharedPreferences, then
 * the "metaSiteId" resource. overrideMetaSiteId writes or clears that stored value, so it only
 * affects a later getConstants call.
 */
package com.alrolio.nativecomponents.branded

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.alrolio.persistency.preferences.WixSharedPreferences
import com.alrolio.utilities.getStringByName

class BrandedAppsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
	private val preferences = WixSharedPreferences(reactContext)

	override fun getName(): String {
        return "BrandedApps"
    }

	override fun getConstants(): MutableMap<String, Any> {
		return mutableMapOf(
			"msid" to this.getMsid(),
			"googleClientId" to this.getGoogleClientId(),
			"siteUrl" to this.getSiteUrl(),
			"iconUrl" to this.getIconUrl(),
			"iconAsset" to this.getIconAsset(),
			"color" to this.getColor()
      )
	}

  private fun getMsid(): String {
    // A launch-intent override beats a stored override, and both beat the "metaSiteId" resource.
    return getMsidFromLaunchArgs() ?: getMsidFromPreferences() ?: getStringByName(reactContext, "metaSiteId", "")!!
  }

  private fun getMsidFromLaunchArgs(): String? {
    // With no current activity or intent, this returns null and the lookup falls through to
    // preferences.
    val activity = reactContext.currentActivity ?: return null
    val launchIntent = activity.intent ?: return null
    // A top-level "metaSiteOverride" extra wins over the same key inside the "launchArgs" bundle.
    return launchIntent.getStringExtra("metaSiteOverride") ?: launchIntent.getBundleExtra("launchArgs")?.getString("metaSiteOverride")
  }

  private fun getGoogleClientId(): String {
    return getStringByName(reactContext, "brandedGoogleClientId", "")!!
  }

  private fun getSiteUrl(): String {
    return getStringByName(reactContext, "brandedSiteUrl", "")!!
  }

  private fun getIconUrl(): String {
    return getStringByName(reactContext, "brandedIconUrl", "")!!
  }

  private fun getIconAsset(): String {
    // getIdentifier returns 0 when no drawable has that name, so the constant is either the
    // resource name for JavaScript to use or "".
    val hasAsset = reactContext.resources.getIdentifier("branded_logo", "drawable", reactContext.packageName) != 0
    return if (hasAsset) "branded_logo" else ""
  }

  private fun getColor(): String {
    return getStringByName(reactContext, "brandedColor", "")!!
  }

  private fun getMsidFromPreferences(): String? {
    return preferences.getString("metaSiteOverride")
  }

  @ReactMethod
  fun overrideMetaSiteId(metaSiteId: String?, promise: Promise) {
    if (metaSiteId != null) {
      preferences.putString("metaSiteOverride", metaSiteId)
    } else {
      preferences.remove("metaSiteOverride")
    }
    // The promise always resolves with "", since the write itself reports no result here.
    promise.resolve("")
  }
}
