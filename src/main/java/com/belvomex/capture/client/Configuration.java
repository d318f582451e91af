package com.belvomex.capture.client;

import com.belvomex.capture.AppKey;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

/**
 * Mutable and not synchronized, so finish configuring before sharing it across threads. Each
 * setter returns this so calls chain.
 */
public final class Configuration {
	/**
	 * Defaults to AppKey.EMPTY, so getAppKey stays non-null unless a caller passes null.
	 */
	private AppKey appKey = AppKey.EMPTY;
	private Map<String, Level> logLevels = Collections.emptyMap();
	private Object context = null;

	private String sdkVersion;

	/**
	 * Sets the App Key of the client application.
	 *
	 * @param appKey an AppKey instance.
	 * @return This Configuration object to allow for chaining of calls to set methods.
	 */
	@Deprecated()
	public Configuration appKey(AppKey appKey) {
		this.appKey = appKey;
		return this;
	}

	/**
	 * Sets the context.
	 *
	 * @param context the application context.
	 * @return This Configuration object to allow for chaining of calls to set methods.
	 */
	public Configuration setContext(Object context) {
		// Stored as a plain Object, and nothing here checks its type.
		this.context = context;
		return this;
	}


	/**
	 * Returns the current {@link AppKey} instance,
	 * or the empty one if not set.
	 *
	 * @return The current {@link AppKey} instance.
	 */
	public AppKey getAppKey() {
		return appKey;
	}


	/**
	 * Set the intended sdk version to be loaded.
	 *
	 * @param v the sdk version to be loaded.
	 * @return This Configuration object to allow for chaining of calls to set methods.
	 */
	public Configuration setSdkVersion(String v) {
		sdkVersion = v;
		return this;
	}
}
