/*
 * Bridges Dart calls to one USB serial link at a time. A connect call finds the device by vendor
 * and product id and closes any current link. It then gets USB permission if needed, picks and
 * claims an interface and, for CDC devices, sets the baud rate and control lines. After that it
 * stores the connection and OUT endpoint and starts a reader thread that pushes each received
 * chunk to the event sink. Those two shared fields tie the methods together: clearing connection
 * stops the reader, and write fails with NOT_CONNECTED while they are null.
 */
package br.com.melbevel.scale_serial

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Channels `pdvmoura/scale_serial` + `pdvmoura/scale_serial/events` — linha serial de uma
 * balança USB, via [UsbManager] Android nativo.
 *
 * - **CDC ACM**: claim das interfaces CDC Control (0x02) e CDC Data (0x0a), SET_LINE_CODING
 *   no baud rate pedido (8N1) e SET_CONTROL_LINE_STATE (DTR+RTS).
 * - **Outros (ponte serial)**: a primeira interface com endpoints bulk-IN e bulk-OUT.
 *
 * Dart API:
 *   listDevices → List<Map<String,Any?>> {vendorId, productId, deviceName}
 *   connect     → void  {vendorId, productId, baudRate (padrão 9600)}; pede permissão se
 *                 necessário. Erros: INVALID, NOT_FOUND, PERMISSION_DENIED, OPEN_FAILED,
 *                 NO_INTERFACE, CLAIM_FAILED
 *   write       → void  {bytes: Uint8List}; NOT_CONNECTED sem conexão, WRITE_FAILED
 *   disconnect  → void
 *   events      → Uint8List a cada bloco recebido da balança
 *
 * Threading: a leitura roda em uma thread de trabalho; respostas e eventos vão à main thread.
 */
class ScaleSerialChannel(private val activity: Activity) :
    MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * These timeouts bound each blocking step: the permission wait in seconds, each control and
     * write transfer, and each reader poll, which also limits how long the reader takes to notice
     * that the link changed.
     */
    companion object {
        /**
         * A private broadcast action that routes the permission answer back to the receiver
         * registered in requestPermission; the PendingIntent carrying it is limited to this app's
         * package.
         */
        private const val ACTION_USB_PERMISSION = "br.com.melbevel.scale_serial.USB_PERMISSION"
        private const val PERMISSION_TIMEOUT_SECONDS = 15L
        private const val DEFAULT_BAUD_RATE = 9600
        private const val TRANSFER_TIMEOUT_MS = 1_000
        private const val READ_TIMEOUT_MS = 200
        private const val TAG = "ScaleSerialChannel"
    }

    private val usbManager: UsbManager =
        activity.getSystemService(Context.USB_SERVICE) as UsbManager

    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var endpointOut: UsbEndpoint? = null
    /**
     * Null while no Dart listener is attached; chunks read during that time are dropped rather
     * than queued.
     */
    @Volatile private var eventSink: EventChannel.EventSink? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // listDevices answers an empty list when nothing is attached. disconnect always answers
        // success, even with no link, because close() does nothing on a null connection.
        when (call.method) {
            "listDevices" -> result.success(usbManager.deviceList.values.map { device ->
                mapOf<String, Any?>(
                    "vendorId" to device.vendorId,
                    "productId" to device.productId,
                    "deviceName" to device.deviceName,
                )
            })
            "connect" -> connect(call, result)
            "write" -> write(call, result)
            "disconnect" -> {
                close()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /** Para a leitura e fecha a conexão. */
    fun dispose() {
        // The sink is cleared first, so a chunk already posted by the reader finds no sink when it
        // runs on the UI thread.
        eventSink = null
        close()
    }

    private fun connect(call: MethodCall, result: MethodChannel.Result) {
        // A missing vendorId or productId fails at once with INVALID, answered on the calling
        // thread.
        val vid = call.argument<Int>("vendorId") ?: return result.error("INVALID", "vendorId missing", null)
        val pid = call.argument<Int>("productId") ?: return result.error("INVALID", "productId missing", null)
        val baudRate = call.argument<Int>("baudRate") ?: DEFAULT_BAUD_RATE
        // The first attached device matching both ids is used.
        val device = usbManager.deviceList.values.firstOrNull { it.vendorId == vid && it.productId == pid }
            ?: return result.error("NOT_FOUND", "Balanca VID:$vid PID:$pid nao conectada", null)
        // The previous link is closed before permission or open is attempted, so a failed connect
        // leaves no link, and the old reader stops.
        close()
        // With permission already held, open runs on the calling thread; otherwise it runs later
        // on the permission-wait thread.
        if (usbManager.hasPermission(device)) open(device, baudRate, result)
        else requestPermission(device, baudRate, result)
    }

    private fun requestPermission(device: UsbDevice, baudRate: Int, result: MethodChannel.Result) {
        // The latch lets a worker thread wait for the system's answer without blocking the UI
        // thread, which is where the broadcast is delivered.
        val latch = CountDownLatch(1)
        var granted = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Other actions are ignored, so only the permission answer releases the latch; a
                // missing extra counts as denied.
                if (ACTION_USB_PERMISSION != intent.action) return
                granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                latch.countDown()
            }
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // Context.RECEIVER_NOT_EXPORTED exists only from API 33 on; it keeps other apps from
        // delivering broadcasts to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(receiver, filter)
        }
        // Mutable (and explicit) so that the system can add EXTRA_PERMISSION_GRANTED to it.
        val pi = PendingIntent.getBroadcast(
            activity, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(activity.packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )
        // The answer arrives later as a broadcast of pi that carries EXTRA_PERMISSION_GRANTED.
        usbManager.requestPermission(device, pi)
        Thread {
            // Returns on the answer or after the timeout. On timeout granted stays false, so an
            // unanswered dialog ends as PERMISSION_DENIED.
            latch.await(PERMISSION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // The unregister call is wrapped so that a failure there cannot skip the reply to
            // Dart.
            try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
            if (granted) open(device, baudRate, result)
            else reply { result.error("PERMISSION_DENIED", "Permissao USB negada para ${device.deviceName}", null) }
        }.start()
    }

    private fun open(device: UsbDevice, baudRate: Int, result: MethodChannel.Result) {
        // Every exit below answers through reply(), because open may be running on the permission
        // worker thread.
        val conn = usbManager.openDevice(device)
            ?: return reply { result.error("OPEN_FAILED", "Falha ao abrir device ${device.deviceName}", null) }
        val ifaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        val control = ifaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM && it.interfaceSubclass == 2 }
        val cdcData = ifaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
        // A CDC data interface is taken even when another interface offers bulk endpoints, and if
        // it lacks either bulk endpoint the result is NO_INTERFACE. Without one, the first
        // interface that has both bulk directions is used.
        val data = cdcData ?: ifaces.firstOrNull { bulk(it, UsbConstants.USB_DIR_IN) != null && bulk(it, UsbConstants.USB_DIR_OUT) != null }
        val epIn = data?.let { bulk(it, UsbConstants.USB_DIR_IN) }
        val epOut = data?.let { bulk(it, UsbConstants.USB_DIR_OUT) }
        // The connection is closed on each failure path, so no handle stays open when nothing is
        // stored.
        if (data == null || epIn == null || epOut == null) {
            conn.close()
            return reply { result.error("NO_INTERFACE", "Nenhuma interface bulk-in/out em ${device.deviceName}", null) }
        }
        // force=true lets the claim detach a kernel driver bound to the interface; the control
        // interface is claimed only alongside a CDC data interface.
        if (cdcData != null && control != null) conn.claimInterface(control, true)
        if (!conn.claimInterface(data, true)) {
            conn.close()
            return reply { result.error("CLAIM_FAILED", "Interface ${data.id} nao reclamada", null) }
        }
        // Worked example: 9600 is 0x2580, so dwDTERate goes out as 0x80 0x25 0x00 0x00, followed
        // by the stop-bit, parity and data-bit bytes.
        if (cdcData != null) {
            // SET_LINE_CODING: dwDTERate (4B LE), 1 stop bit, sem paridade, 8 data bits.
            val lineCoding = byteArrayOf(
                baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
                0x00, 0x00, 0x08,
            )
            // Without a control interface, both requests are addressed to interface 0.
            val ifaceId = control?.id ?: 0
            conn.controlTransfer(0x21, 0x20, 0, ifaceId, lineCoding, lineCoding.size, TRANSFER_TIMEOUT_MS)
            // SET_CONTROL_LINE_STATE: DTR+RTS.
            conn.controlTransfer(0x21, 0x22, 0x0003, ifaceId, null, 0, TRANSFER_TIMEOUT_MS)
        }
        Log.d(TAG, "Balanca VID:${device.vendorId} PID:${device.productId} IF=${data.id} cdc=${cdcData != null} baud=$baudRate")
        // The fields are set only after setup has succeeded, and connection is set before the
        // reader starts, because readLoop exits at once if the field does not hold its own conn.
        connection = conn
        endpointOut = epOut
        Thread { readLoop(conn, epIn) }.start()
        reply { result.success(null) }
    }

    private fun readLoop(conn: UsbDeviceConnection, epIn: UsbEndpoint) {
        // Worked example: a 64-byte endpoint reads into 64 bytes and a 512-byte one into 512,
        // while any endpoint smaller than 64 still gets 64.
        val buffer = ByteArray(maxOf(epIn.maxPacketSize, 64))
        // Checked on each pass, so once close() or a new connect() replaces the field, the loop
        // ends after the current read returns.
        while (connection === conn) {
            val read = conn.bulkTransfer(epIn, buffer, buffer.size, READ_TIMEOUT_MS)
            // Zero and negative results, such as a poll that times out with no data, are skipped
            // and the loop polls again.
            if (read > 0) {
                // The next read reuses the buffer before the UI thread runs, so each chunk is
                // copied into its own array first.
                val chunk = buffer.copyOf(read)
                activity.runOnUiThread { eventSink?.success(chunk) }
            }
        }
    }

    private fun write(call: MethodCall, result: MethodChannel.Result) {
        // Validation and NOT_CONNECTED answer directly on the calling thread; only the transfer
        // itself moves to a worker thread.
        val bytes = call.argument<ByteArray>("bytes") ?: return result.error("INVALID", "bytes missing", null)
        // Local copies hold the link as of this call, so a concurrent close cannot turn them null
        // between the check and the transfer.
        val conn = connection
        val ep = endpointOut
        if (conn == null || ep == null) {
            result.error("NOT_CONNECTED", "Sem conexao com a balanca. Chame connect primeiro.", null)
            return
        }
        Thread {
            // A negative count answers WRITE_FAILED; any other count answers success.
            val sent = conn.bulkTransfer(ep, bytes, bytes.size, TRANSFER_TIMEOUT_MS)
            if (sent < 0) reply { result.error("WRITE_FAILED", "bulkTransfer retornou $sent", null) }
            else reply { result.success(null) }
        }.start()
    }

    private fun close() {
        // connection is cleared before closing, so the reader sees the change and write refuses
        // new calls. A second close finds null and does nothing.
        val conn = connection
        connection = null
        endpointOut = null
        conn?.close()
    }

    /**
     * Flutter expects results on the UI thread, so every answer given from a worker thread goes
     * through here.
     */
    private fun reply(block: () -> Unit) {
        activity.runOnUiThread(block)
    }

    /**
     * Returns the first bulk endpoint in the given direction, or null when the interface has none.
     */
    private fun bulk(iface: UsbInterface, direction: Int): UsbEndpoint? =
        (0 until iface.endpointCount).map { iface.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }
}
