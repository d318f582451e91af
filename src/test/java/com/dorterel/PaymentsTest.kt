/*
 * Robolectric tests drive the payment terminal module through its public methods and check the
 * lines it writes to a console, where each event appears as "event <name> <json>". Before each
 * test, reflection clears the SDK singleton and the discovery and payment flow objects, and a
 * fresh module is built on the console's application. Asynchronous work such as discovery,
 * connection, payment and refunds only lands after the console advances time, so many steps are
 * followed by a wait. Promise results arrive through `recording(settled)` as strings that start
 * with "resolve" or "reject".
 */
package com.dorterel

import android.bluetooth.BluetoothAdapter
import com.alrolio.console.Console
import com.alrolio.nativecomponents.ModulesTest.Companion.recording
import com.dorterel.model.T2PSupport
import com.dorterel.utils.Converters
import com.facebook.react.bridge.ReactApplicationContext
import com.stripe.jvmcore.client.DefaultOkHttpClientProvider
import com.stripe.jvmcore.httptls.HandshakeCertificatesFactory
import com.stripe.stripeterminal.Terminal
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Optional
import okhttp3.ConnectionSpec
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    /**
     * Every console line lands here in order; tests clear it before a step so later assertions see
     * only that step's output.
     */
    private val lines = mutableListOf<String>()
    private val console = Console { lines.add(it) }
    /**
     * Collects promise outcomes such as "resolve null" or "reject INVALID_JSON ...".
     */
    private val settled = mutableListOf<String>()
    private lateinit var module: PaymentTerminalModule

    /** The SDK and the flows are process-wide: start each test with none initialized. */
    @Before
    fun fresh() {
        // Nulling the static instance lets `initializeTerminal` build the SDK again instead of
        // reusing one from an earlier test.
        Terminal::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The flow objects hold the running discovery and payment tasks, the found readers and the
        // current intent across tests, so each field is reset.
        for ((flow, field) in listOf(TerminalDiscovery to "discoveryTask", TerminalDiscovery to "discoveredReaders",
                PaymentFlow to "collectingTask", PaymentFlow to "paymentIntent")) {
            flow.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(flow, null)
        }
        // An empty location id and a null token are what later connection checks treat as unset.
        APIClient.locationId = ""
        APIClient.connectionToken = null
        module = PaymentTerminalModule(ReactApplicationContext(console.app()))
    }

    /**
     * The trailing space makes the match exact, so a name cannot match a longer event name that
     * starts with it.
     */
    private fun events(vararg names: String) = lines.filter { line -> names.any { line.startsWith("event $it ") } }

    /**
     * 500 ms is enough here for simulated discovery, connection, payment, refund and update
     * callbacks to finish.
     */
    private fun waitAWhile() = console.run("wait 500")

    /**
     * The order matters: token and location come before connecting, and `connectReader` runs only
     * after discovery has had time to report readers.
     */
    private fun connect(mode: String = "bluetooth", serial: String = "SIM-M2-0001") {
        module.setConnectionToken("tok")
        module.setLocationId("tml_1")
        module.initializeTerminal()
        module.discoverDevices(mode)
        waitAWhile()
        module.connectReader(serial)
        waitAWhile()
    }

    @Test
    fun initializeAndDiscoverReadersOfEachKind() {
        module.initializeTerminal()
        module.initializeTerminal()
        // A second initialization raises `onInitialized` again rather than failing.
        assertEquals(2, events("onInitialized").size)
        // Each discovery mode yields exactly one simulated reader, identified by this serial.
        for ((mode, serial) in listOf("bluetooth" to "SIM-M2-0001", "internet" to "SIM-WPE-0001", "local" to "SIM-T2P-0001")) {
            lines.clear()
            module.discoverDevices(mode)
            waitAWhile()
            assertEquals("event onPerformDiscovery {}", lines[0])
            assertTrue(events("onUpdateDiscoveredReaders").single().contains("\"serialNumber\":\"$serial\""))
        }
        lines.clear()
        module.discoverDevices("bluetooth")
        // Cancelling before any time passes means no readers are ever reported.
        module.cancelDiscovery()
        waitAWhile()
        assertTrue(events("onDiscoveryCanceled").isNotEmpty())
        assertTrue(events("onUpdateDiscoveredReaders").isEmpty())
        lines.clear()
        // With the shadow adapter off, bluetooth discovery fails at once, with no wait, while
        // internet discovery still works.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        module.discoverDevices("bluetooth")
        assertTrue(events("onDiscoveryFailed").single().contains("\"error\":\"BLUETOOTH_ERROR\""))
        module.discoverDevices("internet")
        waitAWhile()
        assertTrue(events("onUpdateDiscoveredReaders").single().contains("\"serialNumber\":\"SIM-WPE-0001\""))
        // A supported status with a null error converts to a map whose "error" entry is null.
        assertNull(Converters.fromT2PSupportStatusToNativeMap(T2PSupport(true, null)).getString("error"))
    }

    @Test
    fun connectReaderChecksInitLocationAndExistingConnection() {
        // Connecting before initialization fails synchronously.
        module.connectReader("SIM-M2-0001")
        assertTrue(events("onReaderConnectionFailed").single().contains("TERMINAL_NOT_INITIALIZED"))
        module.setConnectionToken("tok")
        module.initializeTerminal()
        module.discoverDevices("bluetooth")
        waitAWhile()
        module.connectReader("SIM-M2-0001")
        // Without a location id the connection is refused before any asynchronous work starts.
        assertTrue(events("onReaderConnectionFailed").last().contains("INVALID_LOCATION_ID_PARAMETER"))
        module.setLocationId("tml_1")
        module.connectReader("SIM-M2-0001")
        waitAWhile()
        assertTrue(events("onReaderConnected").single().contains("\"serialNumber\":\"SIM-M2-0001\""))
        assertTrue(events("onConnectionStatusChange").last().contains("CONNECTED"))
        // Connecting again while already connected is refused.
        module.connectReader("SIM-M2-0001")
        assertTrue(events("onReaderConnectionFailed").last().contains("ALREADY_CONNECTED_TO_READER"))
        // The reader resolves as a map string, so the check looks for "serialNumber=".
        module.getConnectedReader(recording(settled))
        assertTrue(settled.single().contains("serialNumber=SIM-M2-0001"))
        // Disconnect resolves null, and afterwards `getConnectedReader` also resolves null.
        module.disconnectReader(recording(settled))
        waitAWhile()
        assertEquals("resolve null", settled.last())
        module.getConnectedReader(recording(settled))
        assertEquals("resolve null", settled.last())
    }

    @Test
    fun connectingWithoutATokenFails() {
        module.setLocationId("tml_1")
        module.initializeTerminal()
        module.discoverDevices("bluetooth")
        waitAWhile()
        // Without a token the failure only appears after the wait, unlike the location check,
        // which fails at once.
        module.connectReader("SIM-M2-0001")
        waitAWhile()
        assertTrue(events("onReaderConnectionFailed").single().contains("CONNECTION_TOKEN_PROVIDER_ERROR"))
    }

    @Test
    fun readerDisplayShowsAndClearsTheCart() {
        connect()
        lines.clear()
        // The total is passed in, not computed: 2 × 500 plus tax 50 gives 1050, and the reader
        // echoes the line item, then tax, total and currency.
        module.setDisplayReader("{\"currency\":\"usd\",\"tax\":50,\"total\":1050,\"lineItems\":[{\"displayName\":\"Tea\",\"quantity\":2,\"amount\":500}]}", recording(settled))
        module.clearReaderDisplay()
        waitAWhile()
        assertEquals(listOf("reader 2 x Tea 500", "reader tax 50 total 1050 usd", "event onReaderDisplay {\"state\":\"SET\"}",
            "reader cleared", "event onReaderDisplay {\"state\":\"CLEARED\"}"), lines)
        // Malformed cart JSON rejects the promise with INVALID_JSON.
        module.setDisplayReader("{not json", recording(settled))
        assertTrue(settled.last().startsWith("reject INVALID_JSON"))
    }

    /**
     * Reduces each payment step event to its step name, adding " failed <error>" when failed is
     * true; e.g. a failed RETRIEVE_PAYMENT step with error NOT_CONNECTED_TO_READER becomes
     * "RETRIEVE_PAYMENT failed NOT_CONNECTED_TO_READER".
     */
    private fun steps() = events("onPaymentStep").map { it.substringAfter("\"step\":\"").substringBefore('"') + (if (it.contains("\"failed\":true")) " failed " + it.substringAfter("\"error\":\"").substringBefore('"') else "") }

    @Test
    fun paymentFlowCollectsAndCapturesOrFails() {
        module.initializeTerminal()
        module.startPaymentFlow("pi_1_secret_x")
        // With no reader connected the flow stops at its first step, without waiting.
        assertEquals(listOf("RETRIEVE_PAYMENT failed NOT_CONNECTED_TO_READER"), steps())
        connect()
        lines.clear()
        module.startPaymentFlow("pi_1_secret_x")
        waitAWhile()
        assertEquals(listOf("RETRIEVE_PAYMENT", "COLLECT_PAYMENT_METHOD", "PROCESS_PAYMENT"), steps())
        val capture = events("onCapture").single()
        // The intent id is the secret's prefix before "_secret": "pi_1_secret_x" gives "pi_1".
        assertTrue(capture.contains("\"paymentIntentId\":\"pi_1\""))
        assertTrue(capture.contains("\"status\":\"succeeded\",\"paymentMethodType\":\"cardPresent\",\"currency\":\"usd\""))
        // Cancelling now reaches the succeeded intent, which refuses.
        module.cancelPayment()
        waitAWhile()
        assertTrue(events("onCancelStatusChanged").single().contains("\"error\":\"STRIPE_API_ERROR\""))
        lines.clear()
        // A string not shaped like a client secret still reports the retrieve step first, then
        // fails it with INVALID_CLIENT_SECRET.
        module.startPaymentFlow("not-a-secret")
        waitAWhile()
        assertEquals(listOf("RETRIEVE_PAYMENT", "RETRIEVE_PAYMENT failed INVALID_CLIENT_SECRET"), steps())
        lines.clear()
        module.startPaymentFlow("pi_2_secret_x")
        // 100 ms lets the flow reach COLLECT_PAYMENT_METHOD but not finish, so the cancel
        // interrupts collection and no capture follows.
        console.run("wait 100")
        module.cancelPayment()
        waitAWhile()
        assertEquals(listOf("RETRIEVE_PAYMENT", "COLLECT_PAYMENT_METHOD", "CANCEL_PAYMENT", "COLLECT_PAYMENT_METHOD failed CANCELED"), steps())
        assertEquals(listOf("event onCancelStatusChanged {\"status\":\"CANCEL_PAYMENT_INTENT_FINISHED\"}"), events("onCancelStatusChanged"))
        assertTrue(events("onCapture").isEmpty())
    }

    @Test
    fun refundsCheckCurrencyAmountAndRepeats() {
        // Cancelling a refund when none is running still reports the step, then fails it with
        // CANCELED.
        module.cancelRefund()
        assertEquals(listOf("CANCEL_REFUND", "CANCEL_REFUND failed CANCELED"), steps())
        connect()
        module.startPaymentFlow("pi_7_secret_x")
        waitAWhile()
        lines.clear()
        // The payment was in usd, so eur is refused before the amount is checked.
        module.refundPayment("pi_7_secret_x", 500.0, "eur")
        waitAWhile()
        assertEquals("REFUND_PAYMENT failed REFUND_CURRENCY_MISMATCH", steps().last())
        // "USD" passes the currency check, so the comparison ignores case; 5000 is then refused
        // while 500 is accepted.
        module.refundPayment("pi_7_secret_x", 5000.0, "USD")
        waitAWhile()
        assertEquals("REFUND_PAYMENT failed REFUND_AMOUNT_ERROR", steps().last())
        module.refundPayment("pi_7_secret_x", 500.0, "usd")
        waitAWhile()
        assertEquals(listOf("event onRefund {\"paymentIntentId\":\"pi_7\"}"), events("onRefund"))
        // A second refund of the same intent fails with ALREADY_REFUNDED.
        module.refundPayment("pi_7_secret_x", 500.0, "usd")
        waitAWhile()
        assertEquals("REFUND_PAYMENT failed ALREADY_REFUNDED", steps().last())
    }

    @Test
    fun readerUpdatesAreOfferedAndInstalled() {
        connect()
        // With no simulated update, installing fails at once with "Update unavailable".
        module.installUpdate()
        assertTrue(events("onReaderSoftwareUpdateFailed").single().contains("\"error\":\"READER_SOFTWARE_UPDATE_FAILED\",\"message\":\"Update unavailable\""))
        // The "available" simulation offers a config update only.
        module.simulateUpdate("available")
        module.checkForUpdate(recording(settled))
        assertTrue(settled.single().startsWith("resolve {hasFirmwareUpdate=false, hasConfigUpdate=true"))
        lines.clear()
        module.installUpdate()
        waitAWhile()
        // The second space-separated token of each line is the event name.
        assertEquals(listOf("onStartInstallingUpdate", "onUpdateProgress", "onFinishInstallingUpdate"), lines.map { it.split(" ")[1] })
        module.checkForUpdate(recording(settled))
        // Once installed, no update is left to offer.
        assertEquals("resolve null", settled.last())
    }

    @Test
    fun okHttpClientProviderSharesOneConfiguredClient() {
        val seen = mutableListOf<String>()
        val interceptor = Interceptor { chain -> seen.add(chain.request().url.encodedPath); chain.proceed(chain.request()) }
        val events = EventListener.Factory { EventListener.NONE }
        // The second argument is false here; the client built with it true below uses only
        // RESTRICTED_TLS.
        val provider = DefaultOkHttpClientProvider(setOf(interceptor), false, Optional.of(events), HandshakeCertificatesFactory())
        val client = provider.get()
        // `get` returns one shared client instance each time.
        assertSame(client, provider.get())
        assertEquals(10_000, client.connectTimeoutMillis)
        assertEquals(30_000, client.readTimeoutMillis)
        assertEquals(30_000, client.callTimeoutMillis)
        assertSame(events, client.eventListenerFactory)
        assertFalse(ConnectionSpec.RESTRICTED_TLS in client.connectionSpecs)
        val cots = DefaultOkHttpClientProvider(emptySet(), true, Optional.empty(), HandshakeCertificatesFactory()).get()
        assertEquals(listOf(ConnectionSpec.RESTRICTED_TLS), cots.connectionSpecs)

        // Port 0 lets the system choose a free port, which is read back from `server.address`.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ping") { it.sendResponseHeaders(200, 2); it.responseBody.use { b -> b.write("ok".toByteArray()) } }
        server.start()
        try {
            val body = client.newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/ping").build()).execute().use { it.body!!.string() }
            assertEquals("ok", body)
            // The interceptor saw exactly one request path, so the configured interceptors run on
            // the shared client.
            assertEquals(listOf("/ping"), seen)
        } finally {
            // Stopping in `finally` closes the server even when an assertion fails.
            server.stop(0)
        }
    }
}
