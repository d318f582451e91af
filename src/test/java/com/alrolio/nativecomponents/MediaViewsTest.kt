/*
 * Exercises image helpers on real pixels: extracting the bitmap from a React image view through
 * layered drawables, cropping a downloaded image to a circle with an optional coloured ring, and
 * the captured-media preview view. Test images are built in memory as solid bitmaps and compressed
 * to PNG or JPEG bytes. The crop test serves them from a local HTTP server so the cropper
 * downloads them by URL. Preview decoding finishes asynchronously and reports through a callback,
 * so until pumps the main looper until the callback has run.
 */
package com.alrolio.nativecomponents

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.alrolio.nativecomponents.imagecropper.ImageCropper
import com.alrolio.nativecomponents.shareutils.ImageViewUtils
import com.facebook.drawee.drawable.ArrayDrawable
import com.facebook.react.views.image.ReactImageView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import wix.com.mediamanager.camera.views.WixCapturedMediaPreviewView

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * eraseColor fills every pixel, so any point of the bitmap has the given colour.
     */
    private fun bitmap(w: Int, h: Int, color: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * Quality 100 is ignored by PNG; JPEG stays lossy, so JPEG bytes are used only where exact
     * colours are not checked.
     */
    private fun bytes(bitmap: Bitmap, format: Bitmap.CompressFormat) =
        ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()

    /**
     * Polls for up to 10 seconds, idling the main looper each round so results posted back from
     * other threads are delivered; on timeout it returns quietly and the next assertion fails
     * instead.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun extractBitmapFindsItThroughLayersAndWrappers() {
        val view = ReactImageView(context)
        val photo = bitmap(4, 4, Color.RED)
        // The bitmap is in the second layer, under a plain colour layer, so extraction has to look
        // past the first layer.
        view.setImageDrawable(ArrayDrawable(arrayOf<Drawable>(ColorDrawable(Color.BLUE), BitmapDrawable(context.resources, photo))))
        assertSame(photo, ImageViewUtils.extractBitmapFromView(view))
        // At level 0 the LevelListDrawable selects its 0..1 entry, the bitmap wrapper, which
        // extraction must unwrap.
        view.setImageDrawable(LevelListDrawable().apply { addLevel(0, 1, BitmapDrawable(context.resources, photo)); level = 0 })
        assertSame(photo, ImageViewUtils.extractBitmapFromView(view))
        // With only a colour layer there is no bitmap anywhere, so the result is null.
        view.setImageDrawable(ArrayDrawable(arrayOf<Drawable>(ColorDrawable(Color.BLUE))))
        assertNull(ImageViewUtils.extractBitmapFromView(view))
    }

    @Test
    fun cropToRoundMakesACircleWithAnOptionalBorder() {
        val png = bytes(bitmap(400, 300, Color.GREEN), Bitmap.CompressFormat.PNG)
        // Port 0 lets the system pick a free port, which the URL reads back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/a.png"
            // Arguments here are URL, output name, border colour, border width and output size;
            // the result is the path filesDir/name.png.
            val plain = ImageCropper.cropToRound(url, "plain", "#FF0000", 0, 300, context)
            assertEquals("${context.filesDir}/plain.png", plain)
            val round = BitmapFactory.decodeFile(plain)
            // A 400×300 image becomes a 300×300 square. The corner (2,2) lies outside the
            // inscribed circle and is transparent, while (150,3) just inside the top of the circle
            // is still image.
            assertEquals(300, round.width)
            assertEquals(300, round.height)
            assertEquals(0, Color.alpha(round.getPixel(2, 2)))
            assertEquals(Color.GREEN, round.getPixel(150, 150))
            assertEquals(Color.GREEN, round.getPixel(150, 3))

            val ringed = BitmapFactory.decodeFile(ImageCropper.cropToRound(url, "ring", "#FF0000", 30, 300, context))
            // With a 30 px border, (150,7) near the top edge falls in the red ring, while the
            // centre stays green.
            assertEquals(Color.RED, ringed.getPixel(150, 7))
            assertEquals(Color.GREEN, ringed.getPixel(150, 150))
            assertEquals(0, Color.alpha(ringed.getPixel(2, 2)))

            val outer = ImageCropper.getOuterBorderedBitmap(bitmap(100, 100, Color.GREEN), "#FF0000", 10, 100)
            // The 100 px image grows by the 10 px border on each side: 100 + 2×10 = 120. (60,7) is
            // in the top ring and (60,108) inside the image, which spans 10 to 110.
            assertEquals(120, outer.height)
            assertEquals(Color.RED, outer.getPixel(60, 7))
            assertEquals(Color.GREEN, outer.getPixel(60, 108))

            // An empty URL returns an empty string and writes no file.
            assertEquals("", ImageCropper.cropToRound("", "none", "#FF0000", 0, 300, context))
            assertFalse(File(context.filesDir, "none.png").exists())
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0)
        }
    }

    @Test
    fun capturedMediaPreviewShowsImageAndVideoFrameAndRecyclesOnHide() {
        val view = WixCapturedMediaPreviewView(context)
        // The preview ImageView is the view's first child and starts hidden.
        val preview = view.getChildAt(0) as ImageView
        assertEquals(View.GONE, preview.visibility)
        var ready = 0
        // Decoding is asynchronous; the callback bumps ready when it is done, which until waits
        // for.
        view.onImageCaptured(bytes(bitmap(8, 6, Color.RED), Bitmap.CompressFormat.JPEG)) { ready++ }
        until { ready == 1 }
        val captured = view.capturedBitmap!!
        assertEquals(8, captured.width)
        // The exposed capturedBitmap is the very bitmap shown in the preview, so recycling it
        // affects what is displayed.
        assertSame(captured, (preview.drawable as BitmapDrawable).bitmap)
        view.showImagePreview()
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(View.VISIBLE, preview.visibility)
        // hideAll hides both views, recycles the captured bitmap and clears the reference, so a
        // caller must not keep using a bitmap it read before hiding.
        view.hideAll()
        assertEquals(View.GONE, view.visibility)
        assertEquals(View.GONE, preview.visibility)
        assertTrue(captured.isRecycled)
        assertNull(view.capturedBitmap)

        val frame = File(context.cacheDir, "frame.png").apply { writeBytes(bytes(bitmap(10, 10, Color.BLUE), Bitmap.CompressFormat.PNG)) }
        view.showImagePreview()
        // The view is measured and laid out at 100×100 before onVideoCaptured, so the frame is
        // loaded into a view with a non-zero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 100, 100)
        view.onVideoCaptured(frame) { ready++ }
        until { ready == 2 }
        assertNotNull(preview.drawable)
        // The video frame is shown without becoming capturedBitmap, which stays null from the
        // earlier hideAll.
        assertNull(view.capturedBitmap)
    }
}
