package com.alrolio.utilities

import android.content.Context

/** The app's string resource of that name, or the default when the build has none. */
fun getStringByName(context: Context, name: String, default: String?): String? {
    val id = context.resources.getIdentifier(name, "string", context.packageName)
    return if (id == 0) default else context.getString(id)
}
