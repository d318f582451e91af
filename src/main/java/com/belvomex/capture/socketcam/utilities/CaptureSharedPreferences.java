package com.belvomex.capture.socketcam.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Class to employ SharedPreferences
 */
public class CaptureSharedPreferences {
    /**
     * The simple class name also names the preferences file, so renaming the class points every
     * instance at a new, empty file.
     */
    public static final String TAG = CaptureSharedPreferences.class.getSimpleName();

    private SharedPreferences mSharedPreferences;


    /**
     * Constructor
     * @param context Context to fetch shared preference Instance
     * @throws IllegalArgumentException  if context is a null value
     */
    public CaptureSharedPreferences(Context context) {
       if (context == null) {
           SentryLogcatAdapter.e(TAG, "Context is null. Cannot create SharedPreferences ");
           throw new IllegalArgumentException("Context cannot be null while initializing CaptureSharedPreferences");
       } 
        mSharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);    
    }

    /**
     * Fetches byte value of key
     * @param key Key while storing value
     * @param defaultValue Value to return if sharedpreference not assigned yet
     * @return Value of key
     */
    public byte get(String key, byte defaultValue) {
        if(mSharedPreferences == null) return defaultValue;
        // Bytes are stored as ints and narrowed on read. -1 round-trips as -1, but an int of 300
        // written under the same key by other code reads back as 44. A non-int value under the key
        // makes getInt throw ClassCastException.
        return (byte) mSharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Set byte value for key
     * @param key Key for setting value
     * @param value Value to be set
     */
    public void set(String key, byte value) {
        if(mSharedPreferences == null) return;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        // commit writes synchronously and blocks the calling thread until the file is saved.
        editor.commit();
    }

    /**
     * Fetches String value of key
     * @param key Key while storing value
     * @param defaultValue Value to return if sharedpreference not assigned yet
     * @return Value of key
     */
    public String get(String key, String defaultValue) {
        if(mSharedPreferences == null) return defaultValue;
        return mSharedPreferences.getString(key,defaultValue);
    }

    /**
     * Set String value for key
     * @param key Key for setting value
     * @param value Value to be set
     */
    public void set(String key, String value) {
        if(mSharedPreferences == null) return;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key , value);
        editor.commit();
    }
}
