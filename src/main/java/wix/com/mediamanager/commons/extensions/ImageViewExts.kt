package wix.com.mediamanager.commons.extensions

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

/**
 * Both imageResource and imageBitmap work only as setters. Reading either one throws
 * NotImplementedError.
 */
var ImageView.imageResource: Int
  get() = TODO("Good luck no image resource just use the setter")
  set(v) = setImageResource(v)

var ImageView.image: Drawable?
  get() = drawable
  set(value) = setImageDrawable(value)

var ImageView.imageBitmap: Bitmap?
  get() = TODO("use set")
  set(v) = setImageBitmap(v)
