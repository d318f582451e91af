/*
 * Adds a backgroundColor property to any View: reading gives the ColorDrawable's color, or
 * transparent for any other background, and writing calls setBackgroundColor.
 */
package wix.com.mediamanager.commons.extensions

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

var View.backgroundColor: Int
  get() = (background as? ColorDrawable)?.color ?: Color.TRANSPARENT
  set(v) = setBackgroundColor(v)
