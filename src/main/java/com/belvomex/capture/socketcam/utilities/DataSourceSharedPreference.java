package com.belvomex.capture.socketcam.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.fullstory.FS;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists String-to-Integer maps as JSON object strings, e.g. {"a":1,"b":2}, in the preferences
 * file "DataSourceSharedPreferences".
 */
public class DataSourceSharedPreference {
    private static final String TAG = DataSourceSharedPreference.class.getSimpleName();

    private SharedPreferences mSharedPreferences;

    /**
     * Constructor
     * @param context Context to fetch shared preference Instance
     * @throws IllegalArgumentException  if context is a null value
     */
    public DataSourceSharedPreference(Context context) {
       if (context == null) {
           SentryLogcatAdapter.e(TAG, "Context is null. Cannot create SharedPreferences ");
           throw new IllegalArgumentException("Context cannot be null while initializing CaptureSharedPreferences");
       } 
        mSharedPreferences = context.getSharedPreferences("DataSourceSharedPreferences", Context.MODE_PRIVATE);    
    }

    /**
     * Fetches HashMap<String, integer> value of key
     * @param key Key while storing value
     * @param defaultValue Value to return if sharedpreference not assigned yet
     * @return Value of key
     */
    public HashMap<String, Integer> get(String key, HashMap<String, Integer> defaultValue) {
        if(mSharedPreferences == null) return defaultValue;
    	
    	// defaultValue comes back only when the key is absent. A stored map, even an empty one,
    	// yields a new HashMap.
    	String json =  mSharedPreferences.getString(key, null);
    	if (json != null) {
    		HashMap<String, Integer> map = new HashMap<String, Integer>();
	    	try {
	    		JSONObject jObject = new JSONObject(json);
	    		@SuppressWarnings("unchecked")
	    		Iterator<String> keys = jObject.keys();
	    		while( keys.hasNext() ){
	    		    String jKey = keys.next();	    		    
	    		    map.put(jKey, jObject.getInt(jKey));
	    		}
			} catch (JSONException e) {
				// On malformed JSON, the entries parsed before the error are returned, not
				// defaultValue.
				FS.log_d(TAG, "JSONException while retrieving HashMap value :  json = " + json );
			}

	    	return map; 
    	}
    	return defaultValue;
    }

    /**
     * Set String value of HashMap<String, integer> for key
     * @param key Key for setting value
     * @param values Value to be set
     */
    public void set(String key, HashMap<String, Integer> values) {
        if(mSharedPreferences == null) return;
    	// The whole map becomes one JSON string under the key, replacing any earlier map rather
    	// than merging with it.
    	JSONObject jObject = new JSONObject(values);
	    String json = jObject.toString();
    	
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, json);
        editor.commit();
    }
}
