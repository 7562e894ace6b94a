/*
 * Tests the USB printer and scale serial channels and the attach activity against devices faked by
 * PdvHost.attachUsb. An interface list of [7] is the printer-class device and [2, 10] is the CDC
 * ACM device. Bytes the app writes are read back with usbReceived, and bytes the device sends go
 * in with usbSend.
 */
package br.com.melbevel.pdvmoura.elgin_shell

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import br.com.melbevel.scale_serial.ScaleUsbAttachActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbDevicesTest {
    private val host = PdvHost()

    private fun printer(method: String, arguments: Any? = null) = host.call("pdvmoura/usb_printer", method, arguments)

    private fun scale(method: String, arguments: Any? = null) = host.call("pdvmoura/scale_serial", method, arguments)

    @Test
    fun listAndAvailability() {
        host.attachUsb(0x0416, 0x5011, listOf(7), granted = false)
        host.attachUsb(0x1a86, 0x7523, listOf(2, 10), granted = false)
        val devices = printer("usb_listDevices").value as List<*>
        assertEquals(setOf(0x5011, 0x7523), devices.map { (it as Map<*, *>)["productId"] }.toSet())
        assertEquals(true, printer("usb_isAvailable", mapOf("vendorId" to 0x0416, "productId" to 0x5011)).value)
        assertEquals(false, printer("usb_isAvailable", mapOf("vendorId" to 0x0416, "productId" to 1)).value)
        // Without ids the availability check answers false rather than an error.
        assertEquals(false, printer("usb_isAvailable").value)
    }

    @Test
    fun printerClassPrintsLargeJobsWholeAndInOrder() {
        val device = host.attachUsb(0x0416, 0x5011, listOf(7), granted = true)
        val ids = mapOf("vendorId" to 0x0416, "productId" to 0x5011)
        // Connecting to ids that match no attached device gives NOT_FOUND.
        assertEquals("NOT_FOUND", printer("usb_connect", mapOf("vendorId" to 1, "productId" to 2)).error)
        assertEquals(true, printer("usb_connect", ids).done)
        // The bytes repeat every 251 values, so a dropped, repeated or reordered chunk in a
        // 40,000-byte job would change what the device receives.
        val job = ByteArray(40_000) { (it % 251).toByte() }
        assertEquals(null, printer("usb_print", mapOf("bytes" to job)).error)
        assertArrayEquals(job, host.usbReceived(device))
        printer("usb_disconnect")
        // After disconnect, printing fails with NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", printer("usb_print", mapOf("bytes" to job)).error)
    }

    @Test
    fun cdcAcmConnectAsksPermission() {
        val device = host.attachUsb(0x1a86, 0x7523, listOf(2, 10), granted = false)
        val ids = mapOf("vendorId" to 0x1a86, "productId" to 0x7523)
        // Without permission, connect waits on the permission request, so the call is made with a
        // zero wait and answered below.
        val denied = host.call("pdvmoura/usb_printer", "usb_connect", ids, 0)
        host.answerUsbPermission(false)
        assertTrue(host.await(2_000) { denied.done })
        assertEquals("PERMISSION_DENIED", denied.error)
        val granted = host.call("pdvmoura/usb_printer", "usb_connect", ids, 0)
        host.answerUsbPermission(true)
        assertTrue(host.await(2_000) { granted.done })
        assertEquals(null, granted.error)
        printer("usb_print", mapOf("bytes" to byteArrayOf(0x1b, 0x40)))
        assertArrayEquals(byteArrayOf(0x1b, 0x40), host.usbReceived(device))
    }

    @Test
    fun scaleSerialLine() {
        val device = host.attachUsb(0x1a86, 0x7523, listOf(2, 10), granted = true)
        assertEquals(0x7523, ((scale("listDevices").value as List<*>).single() as Map<*, *>)["productId"])
        assertEquals("NOT_FOUND", scale("connect", mapOf("vendorId" to 1, "productId" to 2)).error)
        val events = host.listen("pdvmoura/scale_serial/events")
        assertEquals(null, scale("connect", mapOf("vendorId" to 0x1a86, "productId" to 0x7523, "baudRate" to 4800)).error)
        // The first four bytes are the rate in little-endian, 0x000012C0 = 4800 as passed in
        // baudRate; then come two zero bytes and 8.
        assertArrayEquals(byteArrayOf(0xC0.toByte(), 0x12, 0, 0, 0, 0, 8), UsbLineShadow.line(device.deviceName).lineCoding)
        scale("write", mapOf("bytes" to byteArrayOf(0x05)))
        assertArrayEquals(byteArrayOf(0x05), host.usbReceived(device))
        // usbSend returns true once the app has read the bytes, and the event list then holds them
        // as a single byte array.
        assertTrue(host.usbSend(device, "1,250kg".toByteArray()))
        assertArrayEquals("1,250kg".toByteArray(), events.single() as ByteArray)
        scale("disconnect")
        assertEquals("NOT_CONNECTED", scale("write", mapOf("bytes" to byteArrayOf(0x05))).error)
    }

    @Test
    fun attachActivityFinishesAtOnce() {
        // A printer-class device matches no USB attach filter, so no activity starts.
        assertEquals(null, host.usbAttached(host.attachUsb(0x0416, 0x5011, listOf(7), granted = false)))
        val device = host.attachUsb(0x1a86, 0x7523, listOf(2, 10), granted = false)
        // The CDC ACM device starts the scale attach activity, which is already finishing once
        // setup returns.
        assertTrue(host.usbAttached(device)!!.isFinishing)
        // The only recorded start is the one made by usbAttached, carrying the attach action and
        // the device extra.
        val started = host.startedActivities().single()
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, started.action)
        assertEquals(ScaleUsbAttachActivity::class.java.name, started.component!!.className)
        assertEquals(device, started.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java))
    }
}
