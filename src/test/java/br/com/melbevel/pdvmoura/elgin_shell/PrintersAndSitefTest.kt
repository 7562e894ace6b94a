/*
 * Exercises the thermal printer channel and the SiTef methods and events channels of a fresh
 * PdvHost per test. It checks print logs, busy and timeout errors, the SiTef sale, refund and
 * pending flows, SK210 receipts and USB diagnosis. Held printers are driven with Termica.hold and
 * Printer.hold and the looper clock, and each test instance owns a loopback server socket that
 * stands for the reachable SiTef host. @After releases both printers and closes that socket.
 */
package br.com.melbevel.pdvmoura.elgin_shell

import br.com.gertec.easylayer.printer.Printer
import com.elgin.e1.Impressora.Termica
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PrintersAndSitefTest {
    private val host = PdvHost()
    /**
     * Real PNG bytes give a decodable image; the path is relative to the module directory the
     * tests run from.
     */
    private val png = File("src/main/res/mipmap/ic_launcher.png").readBytes()
    /**
     * Port 0 makes the OS pick a free port, so configure is given that actual localPort.
     */
    private val sitefHost = ServerSocket(0, 5, InetAddress.getLoopbackAddress())

    /**
     * Releasing both printers keeps a held print from outliving its test.
     */
    @After
    fun release() {
        Termica.release()
        Printer.release()
        sitefHost.close()
    }

    private fun elgin(arguments: Any?) = host.call("elgin_printer_sdk/printer", "print", arguments)

    private fun sitef(method: String, arguments: Any? = null) = host.call("federated_sitef/methods", method, arguments)

    /**
     * Throws a ClassCastException if the value is not a map, for example on an error reply.
     */
    private fun field(reply: PdvHost.Reply, key: String) = (reply.value as Map<*, *>)[key]

    private fun termicaLog() = ShadowLog.getLogsForTag("Termica").map { it.msg }

    @Test
    fun elginPrintsCentredOnTheM11Head() {
        // Sets the device model before any print, so the M11 path produces the logged bitmap size
        // and a paper width of 80.
        ShadowBuild.setModel("M11")
        assertEquals(true, elgin(mapOf("data" to png, "feed_lines" to 3)).value)
        assertTrue(termicaLog().contains("ImprimeBitmap 576x48"))
        assertTrue(termicaLog().contains("AvancaPapel 3"))
        assertEquals(80, (host.call("elgin_printer_sdk/printer", "printerCapabilities").value as Map<*, *>)["paper_width_mm"])
        assertEquals(mapOf("code" to "ready"), host.call("elgin_printer_sdk/printer", "printerStatus").value)
        // An empty byte array and bytes that are no image fail with different codes.
        assertEquals("elgin_printer.empty", elgin(mapOf("data" to ByteArray(0))).error)
        assertEquals("elgin_printer.decode", elgin(mapOf("data" to byteArrayOf(1, 2, 3))).error)
    }

    @Test
    fun elginBusyTimeoutAndLateSuccess() {
        Termica.hold()
        // While Termica is held this print cannot finish, and the zero wait leaves the Reply
        // pending.
        val first = host.call("elgin_printer_sdk/printer", "print", mapOf("data" to png), 0)
        // A second print while the first is outstanding is refused as busy.
        assertEquals("elgin_printer.busy", elgin(mapOf("data" to png)).error)
        // The "retido" log line shows the first print has reached the held printer before time
        // moves on.
        assertTrue(host.await(2_000) { termicaLog().any { it.startsWith("retido") } })
        // Moving the clock 20 s makes the pending first call answer with a timeout.
        host.advance(20_000)
        assertEquals("elgin_printer.timeout", first.error)
        // Release lets the held print finish late, and the count below is taken after that.
        assertTrue(host.releasePrinters())
        val printed = termicaLog().count { it.startsWith("ImprimeBitmap") }
        assertEquals(true, elgin(mapOf("data" to png)).value)
        assertEquals(printed, termicaLog().count { it.startsWith("ImprimeBitmap") })
    }

    @Test
    fun configureProbesTheSitefHost() {
        val args = mapOf("sitefIp" to "127.0.0.1:${sitefHost.localPort}", "storeId" to "00000000", "terminalId" to "T1")
        assertEquals("configured", field(sitef("configure", args), "message"))
        // Binding and then closing a socket gives a port on which nothing listens.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { close() }.localPort
        // Adding the pair replaces sitefIp and keeps the other arguments.
        assertEquals("sitef_unreachable", field(sitef("configure", args + ("sitefIp" to "127.0.0.1:$closed")), "message"))
        assertEquals("administrative_menu_requested", field(sitef("openAdministrativeMenu"), "message"))
    }

    @Test
    fun saleWithEventsPendingAndFinish() {
        sitef("configure", mapOf("sitefIp" to "127.0.0.1:${sitefHost.localPort}", "storeId" to "1", "terminalId" to "T1"))
        val events = host.listen("federated_sitef/events")
        val sale = mapOf("functionId" to 0, "amount" to "12,50", "taxInvoiceNumber" to "55", "taxInvoiceDate" to "20261216",
            "taxInvoiceTime" to "101010", "operatorCode" to "op")
        // The same sale without an amount fails with native_exception.
        assertTrue(sitef("startTransaction", sale - "amount").error == "native_exception")
        assertEquals(10000, field(sitef("startTransaction", sale), "statusCode"))
        assertTrue(host.await(2_000) { events.any { (it as Map<*, *>)["type"] == "menu" } })
        assertEquals(listOf("1:Credito", "2:Debito"), (events.last() as Map<*, *>)["options"])
        // Picks option "1" from the menu event above.
        sitef("continueTransaction", mapOf("data" to "1"))
        assertTrue(host.await(2_000) { events.any { (it as Map<*, *>)["type"] == "result" } })
        val receipts = events.map { it as Map<*, *> }.filter { it["type"] == "receipt" }
        assertEquals(listOf("customer", "merchant"), receipts.map { it["receiptType"] })
        assertTrue((receipts[0]["content"] as String).contains("12,50"))
        assertEquals(0, (events.last() as Map<*, *>)["resultCode"])
        // Exactly one pending transaction is reported before the confirmed finish, and none
        // afterwards.
        val pendingArgs = mapOf("taxInvoiceDate" to "20261216", "taxInvoiceNumber" to "55")
        assertEquals(1, sitef("getPendingTransactions", pendingArgs).value)
        assertEquals("finished", field(sitef("finishTransaction", mapOf("confirm" to true)), "message"))
        assertEquals(0, sitef("getPendingTransactions", pendingArgs).value)
    }

    @Test
    fun abortRefundResolveAndTrace() {
        sitef("configure", mapOf("sitefIp" to "127.0.0.1:${sitefHost.localPort}", "storeId" to "1", "terminalId" to "T1"))
        val events = host.listen("federated_sitef/events")
        val refund = mapOf("functionId" to 200, "amount" to "5,00", "originalTaxInvoiceNumber" to "56",
            "originalTaxInvoiceDate" to "20261216", "originalTaxInvoiceTime" to "1", "operatorCode" to "op")
        assertEquals("refund_started", field(sitef("startRefund", refund), "message"))
        host.await(2_000) { events.any { (it as Map<*, *>)["type"] == "menu" } }
        sitef("abortTransaction")
        assertTrue(host.await(2_000) { events.any { (it as Map<*, *>)["type"] == "result" } })
        // After an abort, the result event carries a non-zero resultCode.
        assertTrue((events.last() as Map<*, *>)["resultCode"] != 0)

        val sale = mapOf("functionId" to 3, "amount" to "1,00", "taxInvoiceNumber" to "57", "taxInvoiceDate" to "20261216",
            "taxInvoiceTime" to "1", "operatorCode" to "op")
        sitef("startTransaction", sale)
        // The events list keeps everything from the refund, so the second menu and the second
        // result are waited for by count.
        host.await(2_000) { events.count { (it as Map<*, *>)["type"] == "menu" } == 2 }
        sitef("continueTransaction", mapOf("data" to "2"))
        host.await(2_000) { events.count { (it as Map<*, *>)["type"] == "result" } == 2 }
        val resolve = mapOf("confirm" to false, "taxInvoiceNumber" to "57", "taxInvoiceDate" to "20261216", "taxInvoiceTime" to "1")
        assertEquals("pending_resolved", field(sitef("resolvePendingTransaction", resolve), "message"))
        // The same resolve call made a second time answers pending_resolution_failed.
        assertEquals("pending_resolution_failed", field(sitef("resolvePendingTransaction", resolve), "message"))
        assertEquals("trace_requested", field(sitef("sendTrace"), "message"))
        // The trace request produces the third result event.
        assertTrue(host.await(2_000) { events.count { (it as Map<*, *>)["type"] == "result" } == 3 })
    }

    @Test
    fun sk210ReceiptsAndUsbDiagnosis() {
        // The blank entry between the two receipts must not be printed.
        val receipts = mapOf("receipts" to listOf("VIA CLIENTE", " ", "VIA LOJA"))
        assertEquals(true, sitef("printSk210Receipts", receipts).value)
        val steps = ShadowLog.getLogsForTag("Sk210Printer").map { it.msg.lines().first() }
        // Only the first line of each log message is compared; two texts and two cuts mean the
        // blank entry was skipped.
        assertEquals(2, steps.count { it.startsWith("printText") })
        assertEquals(2, steps.count { it.startsWith("cutPaper") })
        // A list holding only blank entries is refused.
        assertEquals("sk210_empty_receipts", sitef("printSk210Receipts", mapOf("receipts" to listOf(" "))).error)
        Printer.hold()
        // Printer is held, so this call stays pending, a second call is busy, and 12 s of clock
        // later the first one times out.
        val first = host.call("federated_sitef/methods", "printSk210Receipts", receipts, 0)
        assertEquals("sk210_print_busy", sitef("printSk210Receipts", receipts).error)
        host.advance(12_000)
        assertEquals("sk210_print_timeout", first.error)

        assertEquals(0, field(sitef("diagnoseUsb"), "deviceCount"))
        // A CDC ACM device attached without permission is still listed, with hasPermission false.
        host.attachUsb(0x1a86, 0x7523, listOf(2, 10), granted = false)
        val device = (field(sitef("diagnoseUsb"), "devices") as List<*>).single() as Map<*, *>
        assertEquals(0x7523, device["productId"])
        assertFalse(device["hasPermission"] as Boolean)
    }
}
