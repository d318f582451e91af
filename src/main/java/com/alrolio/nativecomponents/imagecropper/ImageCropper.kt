/*
 * Downloads an image from a URL, center-crops it to a square, masks it to a circle, optionally
 * strokes a ring just inside its edge, and writes it as a PNG into the app's private files
 * directory. cropToRound drives the pipeline: getBitmap chains the download and the circular
 * masking, getInnerBorderedBitmap runs only for a positive border width, and save writes the
 * result. A missing download or a failed write collapses into an empty-string return, so callers
 * test for "" rather than catching those errors. getOuterBorderedBitmap is a separate public
 * helper that grows the canvas to put a ring outside the image.
 */
package com.alrolio.nativecomponents.imagecropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

import com.fullstory.FS

import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ImageCropper {
    fun cropToRound(
      remoteImageUrl: String,
      fileName: String,
      borderColor: String,
      borderWidth: Int,
      targetImageSize: Int,
      context: Context
    ): String {
        val circleBitmap: Bitmap? = getBitmap(remoteImageUrl)

        // A null here covers an empty URL, an IOException during download, or bytes BitmapFactory
        // could not decode.
        if (circleBitmap == null) {
            return ""
        }

        // Only a positive width reaches getInnerBorderedBitmap, which keeps its division by
        // borderWidth from dividing by zero.
        val circleBitmapWithBorder: Bitmap = if (borderWidth > 0) {
            getInnerBorderedBitmap(circleBitmap, borderColor, borderWidth, targetImageSize)
        } else {
            circleBitmap
        }

        // A PNG that could not be written gives the same empty string.
        if (!save(fileName + ".png", context, circleBitmapWithBorder)) {
            return ""
        }
        // openFileOutput writes into context.filesDir, so this absolute path points at the file
        // save just wrote; a later call with the same fileName overwrites it.
        return "${context.filesDir}/$fileName.png"
    }

    private fun getBitmap(remoteImageUrl: String): Bitmap? {
        return getCircularBitmap(getBitmapFromURL(remoteImageUrl))
    }

    private fun getBitmapFromURL(src: String?): Bitmap? {
        return try {
            // A null or empty source skips the network entirely.
            if (src.isNullOrEmpty()) {
                null
            } else {
                val url = URL(src)
                val connection = FS.urlconnection_wrapInstance(url.openConnection()) as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val input = connection.inputStream
                // decodeStream returns null for bytes it cannot decode, and that null comes back
                // to cropToRound as an empty string.
                val bitmap = BitmapFactory.decodeStream(input)
                input.close()
                connection.disconnect()
                bitmap
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    private fun getCircularBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) {
            return null
        }

        val output: Bitmap
        val srcRect: Rect
        val dstRect: Rect
        // The shorter side becomes the square's side and the source rect is centered along the
        // longer side; e.g. 400x300 gives left = 200 - 150 = 50 and right = 350, copying columns
        // 50..350 into a 300x300 output.
        if (bitmap.width > bitmap.height) {
            output = Bitmap.createBitmap(bitmap.height, bitmap.height, Bitmap.Config.ARGB_8888)
            val left: Int = (bitmap.width / 2) - (bitmap.height / 2)
            val right = left + bitmap.height
            srcRect = Rect(left, 0, right, bitmap.height)
            dstRect = Rect(0, 0, bitmap.height, bitmap.height)
        } else {
            output = Bitmap.createBitmap(bitmap.width, bitmap.width, Bitmap.Config.ARGB_8888)
            val top = (bitmap.height / 2) - (bitmap.width / 2)
            val bottom = top + bitmap.width
            srcRect = Rect(0, top, bitmap.width, bottom)
            dstRect = Rect(0, 0, bitmap.width, bitmap.width)
        }

        val canvas = Canvas(output)

        val color = -0xbdbdbe
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val radius: Float = if (bitmap.width > bitmap.height) {
            (bitmap.height / 2).toFloat()
        } else {
            (bitmap.width / 2).toFloat()
        }

        paint.isAntiAlias = true
        // Clearing to fully transparent leaves every pixel outside the circle transparent in the
        // saved PNG.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        // Under SRC_IN the next draw keeps image pixels only where this circle already has
        // coverage, so the circle's alpha, not its RGB, shapes the mask.
        canvas.drawCircle(radius, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint)

        return output
    }

    private fun getInnerBorderedBitmap(
        bitmap: Bitmap,
        borderColor: String,
        borderWidth: Int,
        targetImageSize: Int
    ): Bitmap {
        val output: Bitmap
        val radius: Int
        if (bitmap.width > bitmap.height) {
            output = Bitmap.createBitmap(bitmap.height, bitmap.height, Bitmap.Config.ARGB_8888)
            radius = bitmap.height / 2
        } else {
            output = Bitmap.createBitmap(bitmap.width, bitmap.width, Bitmap.Config.ARGB_8888)
            radius = bitmap.width / 2
        }

        // Border thickness scales with the bitmap's real radius by the ratio
        // borderWidth/targetImageSize, using integer division twice: radius 150, targetImageSize
        // 100 and borderWidth 5 give 150 / 20 = 7 px. When borderWidth exceeds targetImageSize the
        // inner quotient is 0 and the division throws ArithmeticException.
        val border = radius / (targetImageSize / borderWidth)
        val canvas = Canvas(output)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        val paint = Paint()
        paint.color = Color.parseColor(borderColor)
        paint.strokeWidth = border.toFloat()
        paint.style = Paint.Style.STROKE
        // A stroke is centered on its path, so pulling the radius in by half the stroke keeps the
        // ring against the inside of the edge: radius 150 and border 7 draw the circle at 147,
        // since 7 / 2 is 3.
        canvas.drawCircle(radius.toFloat(), radius.toFloat(), (radius - (border / 2)).toFloat(), paint)

        return output
    }

    /**
     * Output side is the image side plus 2 * borderWidth; a full-radius disk is filled in the
     * border color and the image is then drawn offset by borderWidth, so around a circular input
     * only a borderWidth-wide ring of color shows. Here borderWidth is used as pixels directly,
     * unlike the inner variant, and Color.parseColor throws IllegalArgumentException for a color
     * string it cannot parse.
     */
    fun getOuterBorderedBitmap(
        bitmap: Bitmap,
        borderColor: String?,
        borderWidth: Int,
        targetImageSize: Int
    ): Bitmap {
        val output: Bitmap
        val radius: Int
        if (bitmap.width > bitmap.height) {
            output = Bitmap.createBitmap(
                bitmap.height + borderWidth * 2,
                bitmap.height + borderWidth * 2,
                Bitmap.Config.ARGB_8888
            )
            radius = bitmap.height / 2 + borderWidth
        } else {
            output = Bitmap.createBitmap(
                bitmap.width + borderWidth * 2,
                bitmap.width + borderWidth * 2,
                Bitmap.Config.ARGB_8888
            )
            radius = bitmap.width / 2 + borderWidth
        }

        val border = radius / (targetImageSize / borderWidth)
        val canvas = Canvas(output)
        val paint = Paint()
        paint.color = Color.parseColor(borderColor)
        paint.strokeWidth = border.toFloat()
        paint.style = Paint.Style.FILL
        canvas.drawCircle(radius.toFloat(), radius.toFloat(), radius.toFloat(), paint)

        canvas.drawBitmap(bitmap, borderWidth.toFloat(), borderWidth.toFloat(), null)

        return output
    }

    private fun save(filename: String, ctx: Context, bitmap: Bitmap): Boolean {
        try {
            // MODE_PRIVATE replaces any existing file with this name rather than appending to it.
            val fos: FileOutputStream = ctx.openFileOutput(filename, Context.MODE_PRIVATE)
            // The quality of 100 is ignored for lossless PNG; compress returns false if encoding
            // fails, and that false becomes cropToRound's empty string.
            val saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
            return saved
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }
}
