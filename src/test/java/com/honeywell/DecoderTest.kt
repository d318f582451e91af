/*
 * Robolectric tests with native graphics cover barcode scanning: the fullscreen preview screen and
 * its camera permission, license activation, the plugin manager's lifecycle and result delivery,
 * the camera bridge's frame routing, and the default decode plugin's drawing, auto contrast,
 * flings and vibration. Before each test, reflection clears the process-wide singletons, any
 * running plugins are stopped, and a decoder is created for the current application. A `Recorder`
 * plugin logs start, stop and image calls, so tests can see what the manager forwarded to it.
 */
package com.honeywell

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import camerabridge.CameraBridge
import com.alrolio.console.Console
import com.honeywell.barcode.ActiveCamera
import com.honeywell.barcode.DecodeManager
import com.honeywell.barcode.HSMDecodeComponent
import com.honeywell.barcode.HSMDecodeResult
import com.honeywell.barcode.HSMDecoder
import com.honeywell.camera.HSMCameraPreview
import com.honeywell.license.ActivationManager
import com.honeywell.license.ActivationResult
import com.honeywell.plugins.PluginManager
import com.honeywell.plugins.PluginMonitorListener
import com.honeywell.plugins.PluginOverlayLayer
import com.honeywell.plugins.SwiftPlugin
import com.honeywell.plugins.SwiftPluginHelper
import com.honeywell.plugins.decode.DecodeResultListener
import com.honeywell.plugins.decode.DefaultDecodePlugin
import defaultcamera.DefaultCamera
import defaultcamera.DefaultPreview
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DecoderTest {
    private val lines = mutableListOf<String>()
    private val console = Console { lines.add(it) }
    /**
     * A getter, so each use asks the console for its current application.
     */
    private val app get() = console.app()

    /** The decoder's singletons outlive a test's application: start each test from none. */
    @Before
    fun freshDecoder() {
        // Nulling these static instances makes the next `getInstance` build fresh objects for this
        // test's application.
        for ((cls, field) in listOf(CameraBridge::class.java to "instance", DefaultCamera::class.java to "instance",
                HSMDecoder::class.java to "instance", DecodeManager::class.java to "instance")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        PluginManager.stopPlugins()
        HSMDecoder.getInstance(app)
    }

    /**
     * Each override calls super before logging, and the two helpers expose protected state to the
     * tests.
     */
    private class Recorder(context: android.content.Context) : DefaultDecodePlugin(context) {
        val calls = mutableListOf<String>()
        override fun onStart() { super.onStart(); calls.add("start") }
        override fun onStop() { super.onStop(); calls.add("stop") }
        override fun onImage(data: ByteArray, width: Int, height: Int) { super.onImage(data, width, height); calls.add("image ${width}x$height") }
        fun autoContrast() { enableAutoContrast = true }
        fun settingsOpen() = isSettingsBarOpen
    }

    private fun result() = arrayOf(HSMDecodeResult("42".toByteArray(), "QR_CODE", 436379649))

    @Test
    fun previewScreenAsksForTheCameraAndShowsTheDecodeComponent() {
        console.launch(null)
        console.run("start {\"class\":\"com.honeywell.camera.HSMCameraPreview\"}")
        val screen = console.foreground() as HSMCameraPreview
        // The screen is fullscreen and requests only the camera permission; the camera is not
        // ready until that permission is granted.
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        assertFalse(DefaultCamera.getInstance(app).isReady)
        console.run("permission granted")
        val component = screen.findViewById<HSMDecodeComponent>(R.id.hsm_decodeComponent)
        // After the grant, the decode component holds the preview at index 0 and the plugin
        // overlay at index 1.
        assertTrue(component.getChildAt(0) is DefaultPreview)
        assertTrue(component.getChildAt(1) is PluginOverlayLayer)
        assertTrue(DefaultCamera.getInstance(app).isReady)
        // The preview that scans is the visible one.
        assertSame(component.getChildAt(0), CameraBridge::class.java.getDeclaredField("defaultPreview").apply { isAccessible = true }.get(null))
        // Going back finishes the screen, releases the camera and returns to MainActivity.
        console.run("back")
        assertTrue(screen.isFinishing)
        assertFalse(DefaultCamera.getInstance(app).isReady)
        assertEquals("activity com.alrolio.MainActivity", console.run("activity").let { lines.last() })

        // When the permission is denied, the screen finishes itself and the camera never becomes
        // ready.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        console.run("start {\"class\":\"com.honeywell.camera.HSMCameraPreview\"}")
        val denied = console.foreground() as HSMCameraPreview
        console.run("permission denied")
        assertTrue(denied.isFinishing)
        assertFalse(DefaultCamera.getInstance(app).isReady)
    }

    @Test
    fun activationIsRefused() {
        // A blank id is refused as FAILED_BLANK_ID, any other id also fails, and the decoder stays
        // not activated.
        assertEquals(ActivationResult.FAILED_BLANK_ID, ActivationManager.activateEntitlement(app, ""))
        assertNotEquals(ActivationResult.SUCCESS, ActivationManager.activateEntitlement(app, "any-id"))
        assertFalse(DecodeManager.getInstance(app).isActivated)
    }

    @Test
    fun pluginManagerKeepsOnePluginAndFeedsItOnlyWhileRunning() {
        val monitor = mutableListOf<String>()
        val first = Recorder(app)
        val second = Recorder(app)
        PluginManager.addPlugin(first)
        PluginManager.addPluginMonitorEventListener(object : PluginMonitorListener {
            override fun onPluginAdded(plugin: SwiftPlugin) { monitor.add("added") }
            override fun onPluginRemoved(plugin: SwiftPlugin) { monitor.add("removed") }
            override fun onPluginResultFound() { monitor.add("result") }
        })
        // The manager keeps a single plugin: adding the second replaces the first in the UI layer.
        PluginManager.addPlugin(second)
        assertEquals(1, PluginManager.getUILayer(app).childCount)
        assertSame(second, PluginManager.getUILayer(app).getChildAt(0))
        // Frames sent before `startPlugins` are dropped.
        PluginManager.onImage(ByteArray(4), 2, 2)
        assertEquals(listOf<String>(), second.calls)
        PluginManager.startPlugins()
        PluginManager.onImage(ByteArray(4), 2, 2)
        PluginManager.stopPlugins()
        PluginManager.onImage(ByteArray(4), 2, 2)
        assertEquals(listOf("start", "image 2x2", "stop"), second.calls)
        PluginManager.startPlugins()
        val layer = PluginManager.getUILayer(app)
        // Adding a plugin while running stops the replaced one and starts the new one, and the
        // same layer object shows it.
        PluginManager.addPlugin(first)
        assertEquals("start", first.calls.last())
        assertEquals("stop", second.calls.last())
        assertSame(first, layer.getChildAt(0))

        val decoded = mutableListOf<HSMDecodeResult>()
        first.addResultListener(DecodeResultListener { decoded.addAll(it) })
        PluginManager.onDecode(result())
        assertEquals("42", String(decoded.single().barcodeDataBytes))
        // The listener was registered after the first add, so it records two replacements
        // (removed, added each time) and then the result.
        assertEquals(listOf("removed", "added", "removed", "added", "result"), monitor)
        // A delivered decode also starts the helper's media player, read here by reflection.
        val player = SwiftPluginHelper::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(null) as android.media.MediaPlayer
        assertTrue(player.isPlaying)
        PluginManager.stopPlugins()
        // Once stopped, the plugin receives no further decodes.
        PluginManager.onDecode(result())
        assertEquals(1, decoded.size)
    }

    @Test
    fun decodedResultClosesThePreviewScreen() {
        console.launch(null)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        console.run("start {\"class\":\"com.honeywell.camera.HSMCameraPreview\"}")
        val screen = console.foreground()
        // A decode while the preview screen is showing finishes that screen.
        PluginManager.onDecode(result())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun cameraBridgeRunsTheDefaultCameraAndFramesReachPluginsButAreNotDecoded() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val bridge = CameraBridge.getInstance(app)
        val component = HSMDecodeComponent(app)
        bridge.showPreview(component, android.widget.FrameLayout.LayoutParams(10, 10))
        (component.getChildAt(0) as DefaultPreview).startScanning()
        console.run("wait 10")
        assertTrue(bridge.isReady)
        val plugin = Recorder(app)
        PluginManager.addPlugin(plugin)
        PluginManager.startPlugins()
        val decoded = mutableListOf<HSMDecodeResult>()
        plugin.addResultListener(DecodeResultListener { decoded.addAll(it) })
        bridge.setScanning(true)
        // While scanning, frames reach plugins as images but produce no decode results.
        DefaultCamera.getInstance(app).onFrame(ByteArray(16), 4, 4)
        assertEquals("image 4x4", plugin.calls.last())
        assertEquals(listOf<HSMDecodeResult>(), decoded)
        bridge.setScanning(false)
        // With scanning off, frames are not forwarded, so the image count stays at one.
        DefaultCamera.getInstance(app).onFrame(ByteArray(16), 4, 4)
        assertEquals(1, plugin.calls.count { it.startsWith("image") })
        bridge.setTorch(true)
        assertTrue(DefaultCamera.getInstance(app).isTorchOn)
        // Switching cameras reopens it asynchronously; after the wait it faces front and is ready,
        // and `close` makes it not ready.
        bridge.setActiveCamera(ActiveCamera.FRONT_FACING)
        console.run("wait 10")
        assertTrue(DefaultCamera.getInstance(app).frontFacing)
        assertTrue(bridge.isReady)
        bridge.close()
        assertFalse(bridge.isReady)
    }

    @Test
    fun decodePluginDrawsAimerAndTextAndFollowsBrightnessAndFlings() {
        val plugin = Recorder(app)
        plugin.layout(0, 0, 300, 400)
        val bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
        plugin.draw(Canvas(bitmap))
        // At 300×400 the aimer pixel 10 px right of the centre (160, 200) is this red, while (150,
        // 300) is left transparent.
        assertEquals(Color.argb(255, 238, 49, 36), bitmap.getPixel(150 + 10, 200))
        // overlay text: size min(300 / 25, 43) = 12, baseline one text size above the bottom
        assertTrue((0 until 300).any { x -> (378..387).any { y -> Color.green(bitmap.getPixel(x, y)) > 200 } })
        assertEquals(0, Color.alpha(bitmap.getPixel(150, 300)))

        // `paintText` is declared on the superclass of `DefaultDecodePlugin`, so reflection looks
        // one level up.
        val textPaint = DefaultDecodePlugin::class.java.superclass.getDeclaredField("paintText").apply { isAccessible = true }.get(plugin) as Paint
        plugin.autoContrast()
        PluginManager.addPlugin(plugin)
        PluginManager.startPlugins()
        // A uniform frame of byte 100 turns the text white, and one of -100 (156 read unsigned)
        // turns it black.
        PluginManager.onImage(ByteArray(300 * 400) { 100 }, 300, 400)
        assertEquals(Color.WHITE, textPaint.color)
        PluginManager.onImage(ByteArray(300 * 400) { -100 }, 300, 400)
        assertEquals(Color.BLACK, textPaint.color)

        val t = SystemClock.uptimeMillis()
        // Builds a down event (action 0) and an up event (action 1) at y = 10; flinging from 290
        // to 50 opens the settings bar and the reverse closes it.
        fun fling(from: Float, to: Float) = plugin.onFling(MotionEvent.obtain(t, t, 0, from, 10f, 0), MotionEvent.obtain(t, t, 1, to, 10f, 0), 0f, 0f)
        fling(290f, 50f)
        assertTrue(plugin.settingsOpen())
        fling(50f, 290f)
        assertFalse(plugin.settingsOpen())

        // A vibration lasts 200 ms.
        SwiftPluginHelper.vibrate(app)
        assertEquals(200L, (shadowOf(app.getSystemService(android.os.Vibrator::class.java)) as ShadowVibrator).milliseconds)
    }
}
