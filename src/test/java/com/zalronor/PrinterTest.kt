/*
 * Drives the ESC/POS printer and discovery native modules under Robolectric and checks what they
 * settle and what they print. The Console gets a sink that appends each output line to lines.
 * recording(settled) turns every resolve or reject into a "resolve value" or "reject code message"
 * string in settled. Each test calls module methods in a fixed order and compares both lists with
 * the expected sequence, clearing them between phases so an assertion sees only the calls made
 * after the clear.
 */
package com.zalronor

import com.alrolio.console.Console
import com.alrolio.nativecomponents.ModulesTest.Companion.recording
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import escpos.sdk.Printer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    private val lines = mutableListOf<String>()
    private val console = Console { lines.add(it) }
    /**
     * A getter rather than a stored value, so each read makes a new ReactApplicationContext over
     * the console's application.
     */
    private val context get() = ReactApplicationContext(console.app())
    private val settled = mutableListOf<String>()
    private val promise = recording(settled)

    @Test
    fun constantsAreExactlyTheDeclaredKeys() {
        // The exact counts pin the exported key sets, so adding or dropping one constant on either
        // module fails here.
        assertEquals(214, EscPosPrinterModule(context).constants!!.size)
        assertEquals(Printer.ERR_PARAM, EscPosPrinterModule(context).constants!!["ERR_PARAM"])
        assertEquals(30, EscPosPrinterDiscoveryModule(context).constants!!.size)
    }

    @Test
    fun discoveryReportsTheSimulatedPrinterAndPairsWellFormedAddresses() {
        val discovery = EscPosPrinterDiscoveryModule(context)
        discovery.startDiscovery(WritableNativeMap(), promise)
        // lines.single() below needs exactly one output line after the wait: the single
        // onDiscovery event.
        console.run("wait 10")
        assertTrue(lines.single().startsWith("event onDiscovery [{\"deviceName\":\"Simulated receipt printer\",\"target\":\"TCP:127.0.0.1\""))
        discovery.startDiscovery(WritableNativeMap(), promise)
        discovery.stopDiscovery(promise)
        discovery.stopDiscovery(promise)
        discovery.pairBluetoothDevice("00:11:22:33:44:55", promise)
        discovery.pairBluetoothDevice("00-11", promise)
        // Entry by entry: the first start resolves, a second start while running rejects, the
        // first stop resolves and the repeated stop rejects. A colon-separated address then
        // resolves to itself, and 00-11 is rejected with the discovery error code.
        assertEquals(listOf("resolve null", "reject ${Printer.ERR_PROCESSING} ERR_PROCESSING", "resolve null",
            "reject ${Printer.ERR_PROCESSING} ERR_PROCESSING", "resolve 00:11:22:33:44:55", "reject ${escpos.sdk.Discovery.BT_ERR_PARAM} Pairing failed for 00-11"), settled)
        lines.clear()
        discovery.enableLocationSetting(promise)
        assertTrue(lines.single().startsWith("event enableLocationSetting"))
    }

    @Test
    fun printerPrintsItsBufferAndRejectsWithSdkCodes() {
        val printer = EscPosPrinterModule(context)
        val id = "TCP:127.0.0.1"
        // No printer was created for nobody, so the first entry is ERR_NOT_FOUND. The init then
        // resolves with the device name, and the send before connect is rejected with
        // ERR_DISCONNECT.
        printer.addText("nobody", "x", promise)
        printer.initWithPrinterDeviceName(id, "Counter", 0.0, promise)
        printer.addText(id, "x", promise)
        printer.sendData(id, 1000.0, promise)
        assertEquals(listOf("reject ${Printer.ERR_NOT_FOUND} No printer nobody", "resolve Counter", "resolve null",
            "reject ${Printer.ERR_DISCONNECT} ERR_DISCONNECT"), settled)
        settled.clear()
        // Empties the buffer holding the x added before connecting, so the printed lines below
        // start at Receipt.
        printer.clearCommandBuffer(id, promise)
        printer.connect(id, 1000.0, promise)
        printer.addTextAlign(id, Printer.ALIGN_CENTER.toDouble(), promise)
        printer.addTextSize(id, 2.0, 2.0, promise)
        printer.addTextStyle(id, 0.0, 1.0, 1.0, Printer.COLOR_1.toDouble(), promise)
        // The newline splits this text into two printed lines, while align, size and style print
        // nothing of their own.
        printer.addText(id, "Receipt\nTotal 12.00\n", promise)
        printer.addBarcode(id, "12345678", Printer.BARCODE_EAN8.toDouble(), Printer.HRI_BELOW.toDouble(), 0.0, 2.0, 60.0, promise)
        printer.addSymbol(id, "https://example.test", Printer.SYMBOL_QRCODE_MODEL_2.toDouble(), Printer.LEVEL_M.toDouble(), 3.0, 3.0, 0.0, promise)
        printer.addImage(id, WritableNativeMap().apply { putString("base64", PNG) }, 1.0, 1.0, 0.0, 0.0, 0.0, 1.0, promise)
        printer.addFeedLine(id, 2.0, promise)
        printer.addPulse(id, Printer.DRAWER_2PIN.toDouble(), Printer.PULSE_100.toDouble(), promise)
        printer.addCut(id, Printer.CUT_FEED.toDouble(), promise)
        // A width of 9 is rejected with ERR_PARAM, unlike the 2 used above.
        printer.addTextSize(id, 9.0, 1.0, promise)
        assertEquals("reject ${Printer.ERR_PARAM} ERR_PARAM", settled.last())
        lines.clear()
        printer.sendData(id, 1000.0, promise)
        assertEquals(listOf("printer Receipt", "printer Total 12.00", "printer [barcode BARCODE_EAN8 12345678]",
            "printer [symbol SYMBOL_QRCODE_MODEL_2 https://example.test]", "printer [image 1x1]", "printer [feed 2]",
            "printer [pulse DRAWER_2PIN]", "printer [cut CUT_FEED]"), lines)
        assertEquals("resolve {connection=1, online=1, coverOpen=0, paper=${Printer.PAPER_OK}, batteryLevel=${Printer.EPOS2_BATTERY_LEVEL_6}, errorStatus=0}", settled.last())
        printer.sendData(id, 1000.0, promise)
        assertEquals("reject ${Printer.ERR_ILLEGAL} ERR_ILLEGAL", settled.last())
        printer.getPrinterSetting(id, Printer.PRINTER_SETTING_PAPERWIDTH.toDouble(), 1000.0, promise)
        assertEquals("resolve ${Printer.PRINTER_SETTING_PAPERWIDTH80_0}", settled.last())
        printer.disconnect(id, promise)
        // After disconnect the status still resolves, now with connection=0, and a second
        // disconnect is rejected with ERR_ILLEGAL.
        printer.getStatus(id, promise)
        assertTrue(settled.last().startsWith("resolve {connection=0"))
        printer.disconnect(id, promise)
        assertEquals("reject ${Printer.ERR_ILLEGAL} ERR_ILLEGAL", settled.last())
    }

    companion object {
        /**
         * Base64 image for addImage; the print check expects it reported as [image 1x1].
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
    }
}
