/*
 * Exercises the capture SDK integration: the React module that starts the capture service and
 * extension, the C820 and C860 scanner screens, the engines' symbology, battery and trigger
 * handling, and the JSON-RPC messages, client and HTTP transport. A local HTTP endpoint on port
 * 18481 receives the SDK's RPC traffic, records each JSON request in requests and replies. Replies
 * are a property request for polls, an empty result otherwise, or status 500 for method fail. Each
 * test first clears the engines' and extension's static instances so they are rebuilt for that
 * test's app. waitFor advances the console until a condition holds or five seconds pass.
 */
package com.belvomex

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.Camera
import android.os.BatteryManager
import com.alrolio.console.Console
import com.alrolio.nativecomponents.ModulesTest.Companion.recording
import com.belvomex.capture.CaptureError
import com.belvomex.capture.Property
import com.belvomex.capture.client.ConnectionState
import com.belvomex.capture.jrpc.RpcError
import com.belvomex.capture.jrpc.RpcRequest
import com.belvomex.capture.jrpc.RpcResponse
import com.belvomex.capture.rpc.RpcTransport
import com.belvomex.capture.rpc.TroyRpcClientListener
import com.belvomex.capture.rpc.http.HttpRpcTransport
import com.belvomex.capture.socketcam.client.CaptureExtension
import com.belvomex.capture.socketcam.client.SktScanDataSource
import com.belvomex.capture.socketcam.engine.CaptureEngineC820
import com.belvomex.capture.socketcam.engine.CaptureEngineC860
import com.belvomex.capture.socketcam.rpc.SocketCamRpcClient
import com.belvomex.capture.socketcam.utilities.CaptureSharedPreferences
import com.belvomex.capture.socketcam.utilities.DataSourceSharedPreference
import com.belvomex.capture.socketcam.view.SocketCamC820Activity
import com.belvomex.capture.socketcam.view.SocketCamC860Activity
import com.belvomex.capture.types.DataSource
import com.belvomex.helpers.JsonObjectWrapper
import com.facebook.react.bridge.ReactApplicationContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.sun.net.httpserver.HttpServer
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val lines = mutableListOf<String>()
    private val console = Console { lines.add(it) }
    private val app get() = console.app()

    /** The companion's RPC endpoint on this machine: records each request and answers an empty result. */
    private val requests = CopyOnWriteArrayList<JSONObject>()
    /**
     * Created before each test and stopped after it, so every test gets a new endpoint on the same
     * port.
     */
    private lateinit var companion: HttpServer

    @Before
    fun startCompanionEndpoint() {
        // The port is fixed, so the previous test's endpoint must be stopped before this bind can
        // succeed.
        companion = HttpServer.create(InetSocketAddress("127.0.0.1", 18481), 0)
        companion.createContext("/capture/v1/api") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            requests.add(request)
            // A troywaitforrequest poll is answered with a get-property request for handle 3, so
            // polling clients receive a notification; all other methods get an empty result
            // echoing the request id.
            val answer = if (request.optString("method") == "troywaitforrequest")
                """{"jsonrpc":"2.0","id":${request.opt("id")},"result":{"method":"troygetpropertyrequest","params":{"handle":3,"property":{"id":1,"type":0}}}}"""
            else """{"jsonrpc":"2.0","id":${request.opt("id")},"result":{}}"""
            val bytes = answer.toByteArray()
            // Method fail gets HTTP 500 with the same body, which the transport has to report as
            // an error.
            exchange.sendResponseHeaders(if (request.optString("method") == "fail") 500 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        companion.start()
        // The SDK's singletons outlive a test's application: start each test from none.
        for ((cls, field) in listOf(CaptureEngineC820::class.java to "_instance", CaptureEngineC860::class.java to "_instance",
                com.belvomex.capture.socketcam.client.CaptureExtension::class.java to "mInstance")) {
            // The fields are private, hence setAccessible; null as receiver targets the static
            // field.
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Stopping with no delay frees port 18481 for the next test.
     */
    @After
    fun stopCompanionEndpoint() = companion.stop(0)

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Each round runs wait 20 so queued work can run, then rechecks; after five seconds of
        // real time it gives up quietly.
        while (!done() && System.currentTimeMillis() < end) console.run("wait 20")
    }

    private fun startExtension(handle: Int): List<String> {
        val settled = mutableListOf<String>()
        // The handle is passed as a Double, the type JS numbers arrive as.
        CaptureSdkModule(ReactApplicationContext(app)).startSocketCamExtension(handle.toDouble(), recording(settled))
        return settled
    }

    @Test
    fun captureModuleStartsTheServiceAndStopsTheExtensionAtTheMissingAppKey() {
        console.launch(null)
        val settled = mutableListOf<String>()
        CaptureSdkModule(ReactApplicationContext(app)).startCaptureService(recording(settled))
        // The service start resolves at once with the startForegroundService message.
        assertEquals(listOf("resolve successfully started with startForegroundService"), settled)

        lines.clear()
        // With handle 7 the extension stops at the missing app key, rejecting and emitting a
        // state-changed event with state 2.
        assertEquals(listOf("reject EXTENSION_ERROR Missing appkey"), startExtension(7))
        assertEquals(listOf("event onSocketCamExtensionStateChanged {\"state\":2}"), lines)

        val started = CaptureExtension.getInstance()
        lines.clear()
        // Handle 0 is refused with -590, both as the reject and as an error event, and the
        // extension started before stays the current instance.
        assertEquals("reject -590 Invalid client handle. Client handle is available as a result of opening Capture", startExtension(0).single())
        assertTrue(lines.single().startsWith("event onSocketCamExtensionError {\"code\":-590,"))
        assertSame(started, CaptureExtension.getInstance())
        val errors = mutableListOf<Int>()
        // Building another extension with handle 8 returns null and reports -589 to its listener
        // instead of throwing.
        assertNull(CaptureExtension.Builder().setClientHandle(8).setListener(object : CaptureExtension.Listener {
            override fun onExtensionStateChanged(extensionState: ConnectionState) {}
            override fun onError(error: CaptureError) { errors.add(error.code) }
        }).build())
        assertEquals(listOf(-589), errors)
    }

    @Test
    fun c820ScreenScansFlashesFlipsClosesAndOffersTheUpgrade() {
        console.launch(null)
        startExtension(7)
        console.run("start {\"class\":\"com.belvomex.capture.socketcam.view.SocketCamPermissionActivity\",\"extras\":{\"TARGET_ACTIVITY\":\"C820\",\"EXTRA_DEVICE_HANDLE\":0}}")
        assertEquals(Manifest.permission.CAMERA, shadowOf(console.foreground()).lastRequestedPermission.requestedPermissions.single())
        // The permission screen asks for CAMERA; granting it opens the C820 screen named by
        // TARGET_ACTIVITY.
        console.run("permission granted")
        val screen = console.foreground() as SocketCamC820Activity
        console.run("text")
        assertTrue(lines.last().contains("\"SocketCam C820\""))
        val flash = screen.findViewById<android.widget.ImageView>(com.belvomex.capture.R.id.ivFlash)
        val off = flash.drawable
        console.run("click ivFlash")
        // Toggling the flash swaps the icon, detected by comparing drawable constant states before
        // and after.
        assertTrue(flash.drawable.constantState != off.constantState)
        val scanner = screen.findViewById<com.belvomex.capture.socketcam.view.SocketCamC820View>(com.belvomex.capture.R.id.barcode_scanner)
        console.run("click btn_flip_camera")
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, scanner.cameraSettings.requestedCameraId)

        // Reaches the private result path by reflection: the activity's UI handler, its
        // socketCamManager, then returnResult with a QR result for the text 42 wrapped in the
        // SDK's BarcodeResult.
        val handler = SocketCamC820Activity::class.java.getDeclaredField("mC820UIHandler").apply { isAccessible = true }.get(screen)
        val manager = handler.javaClass.getDeclaredField("socketCamManager").apply { isAccessible = true }.get(handler)
        val scanned = com.journeyapps.barcodescanner.BarcodeResult(Result("42", null, null, BarcodeFormat.QR_CODE), null)
        manager.javaClass.getDeclaredMethod("returnResult", com.belvomex.capture.socketcam.zxing.scanner.BarcodeResult::class.java)
            .apply { isAccessible = true }.invoke(manager, com.belvomex.capture.socketcam.zxing.scanner.BarcodeResult(scanned))
        waitFor { requests.any { it.optString("method") == "troynotifyevent" } }
        val event = requests.first { it.optString("method") == "troynotifyevent" }.getJSONObject("params").getJSONObject("event")
        // The scan reaches the endpoint as a troynotifyevent whose data is the text's bytes: 42
        // gives [52,50] in ASCII. It carries the QR symbology's data source id, and the screen
        // finishes after one scan.
        assertEquals("[52,50]", event.getJSONObject("decodedData").getJSONArray("data").toString())
        assertEquals(SktScanDataSource.kSktCaptureSymbologyQRCode.dataSourceId, event.getJSONObject("decodedData").getInt("dataSourceId"))
        assertTrue(screen.isFinishing)

        console.run("start {\"class\":\"com.belvomex.capture.socketcam.view.SocketCamC820Activity\",\"extras\":{\"EXTRA_DEVICE_HANDLE\":0}}")
        console.run("click btn_menu")
        // Upgrade from the menu asks to open the companion app; accepting shows the
        // missing-or-too-old message, as no companion package is installed in this test.
        console.run("click menu_upgrade")
        console.run("text")
        assertTrue(lines.last().contains("The companion app upgrades this scanner. Open it now?"))
        console.run("click button1")
        console.run("text")
        assertTrue(lines.last().contains("The companion app is missing or too old to upgrade the scanner."))
        console.run("click button2")
        val second = console.foreground()
        // button2 dismisses the message, and ivClose then finishes the second screen.
        console.run("click ivClose")
        assertTrue(second.isFinishing)
    }

    @Test
    fun c860ScreenShowsTheRefusedActivationAndEachButtonFinishes() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.belvomex.companion"; versionCode = 3010033 })
        console.launch(null)
        startExtension(7)
        // Granting CAMERA up front lets the permission screen forward to C860 with no prompt to
        // answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Each of the two dialog buttons is checked on a newly started screen, and each one
        // finishes it.
        for (button in listOf("button1", "button2")) {
            console.run("start {\"class\":\"com.belvomex.capture.socketcam.view.SocketCamPermissionActivity\",\"extras\":{\"TARGET_ACTIVITY\":\"C860\"}}")
            val screen = console.foreground() as SocketCamC860Activity
            console.run("text")
            assertTrue(lines.last().contains("The scanner could not be activated."))
            console.run("click $button")
            assertTrue(screen.isFinishing)
        }
        // One of the buttons starts a VIEW of the vendor's contact page.
        assertTrue(lines.any { it.startsWith("started {\"action\":\"android.intent.action.VIEW\",\"data\":\"https://www.vendor.example/about-us/contact-us\"") })
    }

    @Test
    fun enginesMapSymbologiesPackBatteryAndHandleTheTrigger() {
        console.launch(null)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.belvomex.companion"; versionCode = 3010033 })
        // The stored statuses for the C820 data source set QR to 0, which makes QR drop out of the
        // supported formats below.
        DataSourceSharedPreference(app).set("SocketCam C820", hashMapOf(SktScanDataSource.kSktCaptureSymbologyQRCode.dataSourceId.toString() to 0))
        startExtension(7)
        val c820 = CaptureEngineC820.getInstance()
        for (format in listOf(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.CODE_128, BarcodeFormat.PDF_417)) {
            // fromBarcodeFormat and toBarcodeFormat are inverses for these four formats; an
            // unknown id such as 9999 maps to null.
            assertEquals(format, c820.toBarcodeFormat(c820.fromBarcodeFormat(format)))
        }
        assertNull(c820.toBarcodeFormat(9999))
        val c860 = CaptureEngineC860.getInstance()
        // The C860 engine maps to Long values instead of BarcodeFormat; a value it does not know
        // maps to NotSpecified.
        assertEquals(436379649L, c860.toBarcodeFormat(SktScanDataSource.kSktCaptureSymbologyQRCode.dataSourceId))
        assertEquals(SktScanDataSource.kSktCaptureSymbologyQRCode.dataSourceId, c860.fromBarcodeFormat(16384L))
        assertEquals(SktScanDataSource.kSktCaptureNotSpecified.dataSourceId, c860.fromBarcodeFormat(1L))

        assertFalse(BarcodeFormat.QR_CODE in c820.getSupportedBarcodeFormats(0))
        assertTrue(BarcodeFormat.EAN_13 in c820.getSupportedBarcodeFormats(0))
        // HanXin has no stored entry and reports status 2.
        assertEquals(2, c820.getDataSourceStatus(SktScanDataSource.kSktCaptureSymbologyHanXin.dataSourceId, 0))

        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // The broadcast is sticky, so the engine reads it when asked. batteryLevel packs the level
        // into bits 8–15 and the scale into bits 16–23: 50×256 + 100×65536 = 6566400.
        assertEquals((50L shl 8) or (100L shl 16), c820.batteryLevel)

        // With this property, value 1 starts the scan screen in single-decode mode, 5 starts it in
        // continuous mode with the C820 target and device handle 5, and 2 starts nothing.
        c820.setProperty(Property.create(1179653, 1.toByte()), 5)
        assertEquals(false, shadowOf(app).nextStartedActivity.getBooleanExtra("EXTRA_DECODE_CONTINUOUS_MODE", true))
        c820.setProperty(Property.create(1179653, 5.toByte()), 5)
        val continuous = shadowOf(app).nextStartedActivity
        assertEquals("C820", continuous.getStringExtra("TARGET_ACTIVITY"))
        assertEquals(5, continuous.getIntExtra("EXTRA_DEVICE_HANDLE", 0))
        assertTrue(continuous.getBooleanExtra("EXTRA_DECODE_CONTINUOUS_MODE", false))
        c820.setProperty(Property.create(1179653, 2.toByte()), 5)
        assertNull(shadowOf(app).nextStartedActivity)
        c820.setProperty(Property.create(1179653, 9.toByte()), 5)
        waitFor { requests.any { it.optJSONObject("params")?.has("error") == true } }
        // An unsupported value, 9, sends an error with code -15 to the endpoint rather than
        // throwing.
        assertEquals(-15, requests.first { it.optJSONObject("params")?.has("error") == true }.getJSONObject("params").getJSONObject("error").getInt("code"))
    }

    @Test
    fun rpcMessagesClientAndHttpTransport() {
        val request = RpcRequest.Builder().setId(3).setMethod("m").setParams(JsonObjectWrapper(JSONObject("{\"a\":1}"))).build()
        // The serialised request holds id, jsonrpc 2.0, method and params exactly as built.
        assertEquals(JSONObject("{\"id\":3,\"jsonrpc\":\"2.0\",\"method\":\"m\",\"params\":{\"a\":1}}").toString(), JSONObject(request.toJsonString()).toString())
        val response = RpcResponse.createFromJsonString("{\"jsonrpc\":\"2.0\",\"id\":5,\"error\":{\"code\":-32601}}")
        assertEquals(5, response.id)
        assertEquals(RpcError(-32601), response.error)
        assertEquals(RpcError(-32601).hashCode(), response.error.hashCode())
        val notification = RpcRequest.Builder().setMethod("m").build()
        assertEquals(notification, RpcRequest.Builder().setMethod("m").build())
        assertEquals(notification.hashCode(), RpcRequest.Builder().setMethod("m").build().hashCode())
        // An error with no message falls back to a default text, while RpcError(-32601) carries
        // JSON-RPC's Method not found; errors and id-less requests compare by value, hashCode
        // included.
        assertEquals("Unknown - no message provided", response.error.message)
        assertEquals("Method not found", RpcError(-32601).message)
        assertEquals(1, JSONObject(RpcResponse.createFromJsonString("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"x\":1}}").toJsonString()).getJSONObject("result").getInt("x"))
        // Unparsable text fails with -32700 and a JSON object with no JSON-RPC members fails with
        // -32600.
        assertEquals(-32700, runCatching { RpcResponse.createFromJsonString("nope") }.exceptionOrNull().let { (it as com.belvomex.capture.jrpc.JsonRpcException).code })
        assertEquals(-32600, runCatching { RpcResponse.createFromJsonString("{}") }.exceptionOrNull().let { (it as com.belvomex.capture.jrpc.JsonRpcException).code })

        val events = CopyOnWriteArrayList<String>()
        val client = SocketCamRpcClient.Builder().setCaptureClientHandle(7).setContext(WeakReference(app))
            .setListener(object : TroyRpcClientListener {
                override fun onConnected(handle: Int) { events.add("connected $handle") }
                override fun onDisconnected() { events.add("disconnected") }
                override fun onError(error: RpcError) { events.add("error ${error.code}") }
                override fun onConnectionFailure(error: RpcError) { events.add("failure ${error.code}") }
                override fun onGetPropertyRequest(params: JSONObject) { events.add("get $params") }
                override fun onSetPropertyRequest(params: JSONObject) { events.add("set $params") }
            }).build()
        // Each pollingRequest takes a new id, rising by 2 from 3 to 999 and wrapping to 1 on the
        // 500th: ids[k] = 3 + 2k for k up to 498.
        val ids = (1..500).map { JSONObject(client.pollingRequest).getInt("id") }
        assertEquals(listOf(3, 5, 7), ids.take(3))
        assertEquals(999, ids[498])
        assertEquals(1, ids[499])
        assertEquals("troywaitforrequest", JSONObject(client.pollingRequest).getString("method"))
        // The poll's params.handle is 0 before any connect, not the capture handle 7.
        assertEquals(0, JSONObject(client.pollingRequest).getJSONObject("params").getInt("handle"))
        assertTrue(runCatching { client.connect(com.belvomex.capture.AppKey.EMPTY, "1") }.exceptionOrNull() is IllegalArgumentException)
        client.disconnect()
        assertEquals(listOf("disconnected"), events)
        client.transportReceivedNotification("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"method\":\"troysetpropertyrequest\",\"params\":{\"handle\":2}}}")
        client.transportReceivedNotification("{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-11}}")
        // disconnect reports disconnected; a set-property notification is forwarded with its
        // params, and an error notification reports disconnected followed by the error code.
        assertEquals(listOf("disconnected", "set {\"handle\":2}", "disconnected", "error -11"), events)

        val transport = HttpRpcTransport.Builder().build()
        val answers = CopyOnWriteArrayList<String>()
        // Against the local endpoint, a send gets the JSON response and the subscription's polls
        // come back as notifications.
        transport.send(request.toJsonString(), object : RpcTransport.Callback {
            override fun onResponse(response: String) { answers.add(response) }
            override fun onError() { answers.add("error") }
        })
        transport.subscribe({ client.pollingRequest }, object : RpcTransport.Listener {
            override fun transportReceivedNotification(notification: String) { answers.add("notified") }
            override fun transportConnectionFailure() { answers.add("failure") }
        })
        // The fail method's 500 reaches onError, not onResponse.
        transport.send(RpcRequest.Builder().setId(9).setMethod("fail").build().toJsonString(), object : RpcTransport.Callback {
            override fun onResponse(response: String) { answers.add("failed request answered") }
            override fun onError() { answers.add("failed request") }
        })
        waitFor { answers.contains("notified") && answers.any { it.startsWith("{") } && answers.contains("failed request") }
        transport.unsubscribe()
        // After unsubscribing, a subscription whose request supplier returns null reports a
        // connection failure, since there is nothing to poll.
        transport.subscribe({ null }, object : RpcTransport.Listener {
            override fun transportReceivedNotification(notification: String) {}
            override fun transportConnectionFailure() { answers.add("nothing to poll") }
        })
        waitFor { answers.contains("nothing to poll") }
        transport.unsubscribe()
        assertTrue(answers.contains("failed request"))
        assertTrue(answers.contains("nothing to poll"))
        // The first JSON answer echoes the request's id, 3.
        assertEquals(3, JSONObject(answers.first { it.startsWith("{") }).getInt("id"))
        assertTrue(requests.any { it.getString("method") == "m" })
    }

    @Test
    fun sharedPreferencesRoundTrip() {
        val prefs = CaptureSharedPreferences(app)
        // An unset key yields the given default, -1 here.
        assertEquals(-1, prefs.get("SocketCamStatus", (-1).toByte()).toInt())
        prefs.set("SocketCamStatus", 2.toByte())
        prefs.set("Token", "t")
        // Values written through one instance are read back through new ones, so they outlive the
        // object that wrote them.
        assertEquals(2, CaptureSharedPreferences(app).get("SocketCamStatus", (-1).toByte()).toInt())
        assertEquals("t", CaptureSharedPreferences(app).get("Token", ""))
        val sources = DataSourceSharedPreference(app)
        assertEquals(hashMapOf<String, Int>(), sources.get("dev", hashMapOf()))
        sources.set("dev", hashMapOf("1" to 0, "2" to 1))
        // A map of data source ids to statuses round-trips the same way, starting empty for an
        // unknown device.
        assertEquals(hashMapOf("1" to 0, "2" to 1), DataSourceSharedPreference(app).get("dev", hashMapOf()))
    }
}
