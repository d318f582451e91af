package com.alrolio.persistency.preferences

import android.content.Context

/** The app's own key-value settings, kept in one private SharedPreferences file. */
class WixSharedPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("WixSharedPreferences", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
