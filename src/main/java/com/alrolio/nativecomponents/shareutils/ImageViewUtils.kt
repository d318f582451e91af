/*
 * Finds the Bitmap behind a React Native image view by walking its drawable tree depth-first:
 * ArrayDrawable layers are searched in index order, a BitmapDrawable ends the search, and other
 * wrappers are followed through their current drawable. The first bitmap found is returned, or
 * null when the view has no drawable or no branch holds one.
 */
package com.alrolio.nativecomponents.shareutils

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.facebook.drawee.drawable.ArrayDrawable
import com.facebook.react.views.image.ReactImageView
import com.fullstory.FS

object ImageViewUtils {
  fun extractBitmapFromView(imageView: ReactImageView): Bitmap? {
    return imageView.drawable?.let { findBitmapInDrawableTree(it) }
  }

  private fun findBitmapInDrawableTree(drawable: Drawable): Bitmap? {
    // Layer 0 is tried first, so with several bitmap layers the lowest-index one wins.
    if (drawable is ArrayDrawable) {
      for (i in 0 until drawable.numberOfLayers) {
        val layerDrawable = getDrawableAt(drawable, i)
        val layerBitmap = layerDrawable?.let { findBitmapInDrawableTree(it) }
        if (layerBitmap != null) return layerBitmap
      }
      return null
    }
    if (drawable is BitmapDrawable) {
      return drawable.bitmap
    }
    // Drawable.getCurrent returns the drawable itself by default, so this identity check stops the
    // recursion at leaf drawables that are not bitmaps.
    if (drawable.current !== drawable) {
      return findBitmapInDrawableTree(drawable.current)
    }
    return null
  }

  private fun getDrawableAt(arrayDrawable:ArrayDrawable, index: Int): Drawable? {
    return when (val source: Any = arrayDrawable) {
        is Context -> FS.Resources_getDrawable(source, index)
        is Resources -> FS.Resources_getDrawable(source, index)
        else -> arrayDrawable.getDrawable(index)
    }
  }
}
