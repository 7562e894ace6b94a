package br.com.melbevel.pdvmoura.usb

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
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Channel `pdvmoura/usb_printer` — lida com impressoras térmicas via
 * [UsbManager] Android nativo.
 *
 * Duas estratégias de impressão são selecionadas automaticamente conforme
 * a classe USB da interface do dispositivo:
 *
 * - **Printer class (bInterfaceClass=0x07)**: USB Printer Class padrão.
 *   Abre a interface diretamente e envia dados via bulkTransfer no primeiro
 *   endpoint bulk-OUT encontrado.
 *
 * - **CDC ACM (bInterfaceClass=0x0a)**: Communications Device Class.
 *   Para imprimir via Android precisamos:
 *     1. Claim da interface CDC Control (0x02/0x02).
 *     2. Configurar baud rate via [UsbDeviceConnection.controlTransfer]
 *        (SET_LINE_CODING = 0x20, SET_CONTROL_LINE_STATE = 0x22).
 *     3. Claim da interface CDC Data (0x0a) e enviar bytes via bulkTransfer.
 *
 * Dart API:
 *   usb_listDevices  → List<Map<String,Any?>> {vendorId, productId,
 *                       deviceName, manufacturerName, serialNumber}
 *   usb_isAvailable  → Boolean
 *   usb_connect      → void  (solicita permissão se necessário)
 *   usb_print        → void  (recebe Uint8List em "bytes")
 *   usb_disconnect   → void
 *
 * Threading:
 *   - Permissão USB é solicitada e resolvida assíncrona.
 *   - bulkTransfer roda em uma thread de trabalho para não bloquear a UI.
 */
class UsbPrinterChannel(private val activity: Activity) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "pdvmoura/usb_printer"
        private const val ACTION_USB_PERMISSION = "br.com.melbevel.pdvmoura.USB_PERMISSION"
        private const val PERMISSION_TIMEOUT_SECONDS = 15L

        // Timeout para bulkTransfer de impressão (5 s por chunk).
        private const val PRINT_TIMEOUT_MS = 5_000

        // Tamanho máximo por chunk no bulkTransfer (16 KiB).
        private const val BULK_CHUNK_SIZE = 16_384

        // CDC SET_LINE_CODING: 115200 baud, 8N1.
        // Formato: dwDTERate (4B LE) + bCharFormat + bParityType + bDataBits
        private val CDC_LINE_CODING_115200 = byteArrayOf(
            0x00, 0xC2.toByte(), 0x01, 0x00,  // 115200 Hz little-endian
            0x00,                                // 1 stop bit
            0x00,                                // No parity
            0x08,                                // 8 data bits
        )

        private const val TAG = "UsbPrinterChannel"
    }

    // ── Estado ────────────────────────────────────────────────────────────────

    private val usbManager: UsbManager =
        activity.getSystemService(Context.USB_SERVICE) as UsbManager

    private var activeConnection: UsbDeviceConnection? = null
    private var activeEndpointOut: UsbEndpoint? = null
    private var activeDevice: UsbDevice? = null
    private var activeCdcControlIfaceId: Int = -1

    // ── MethodChannel ─────────────────────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "usb_listDevices" -> listDevices(result)
            "usb_isAvailable" -> isAvailable(call, result)
            "usb_connect"     -> connect(call, result)
            "usb_print"       -> printBytes(call, result)
            "usb_disconnect"  -> disconnect(result)
            else              -> result.notImplemented()
        }
    }

    // ── Ações ─────────────────────────────────────────────────────────────────

    private fun listDevices(result: MethodChannel.Result) {
        try {
            val devices = usbManager.deviceList.values
            val list = devices.map { device ->
                mapOf<String, Any?>(
                    "vendorId"         to device.vendorId,
                    "productId"        to device.productId,
                    "deviceName"       to device.deviceName,
                    "manufacturerName" to safeDeviceString { device.manufacturerName },
                    "serialNumber"     to safeDeviceString { device.serialNumber },
                )
            }
            result.success(list)
        } catch (e: Exception) {
            result.error("USB_LIST_ERROR", "Falha ao listar dispositivos USB: ${e.message}", null)
        }
    }

    /**
     * Reading manufacturer or serial can throw SecurityException without device permission. It
     * becomes "", as does null, so one device cannot fail the whole listing.
     */
    private fun safeDeviceString(block: () -> String?): String = try {
        block() ?: ""
    } catch (_: SecurityException) {
        ""
    }

    private fun isAvailable(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments answer false instead of an error, so this call never fails.
        val vid = call.argument<Int>("vendorId") ?: return result.success(false)
        val pid = call.argument<Int>("productId") ?: return result.success(false)
        result.success(findDevice(vid, pid) != null)
    }

    private fun connect(call: MethodCall, result: MethodChannel.Result) {
        // Argument and lookup errors reply directly because this code still runs on the main
        // thread.
        val vid = call.argument<Int>("vendorId") ?: return result.error("INVALID", "vendorId missing", null)
        val pid = call.argument<Int>("productId") ?: return result.error("INVALID", "productId missing", null)

        val device = findDevice(vid, pid)
            ?: return result.error("NOT_FOUND", "Device VID:$vid PID:$pid nao conectado", null)

        // Any previous connection is dropped before permission is checked. After a denied or
        // failed connect, no active connection remains.
        closeActiveConnection()

        if (usbManager.hasPermission(device)) {
            // openConnection can run on the main thread (permission already held) or on the
            // permission worker thread. That is why every reply inside it goes through the
            // runOnUiThread helpers.
            openConnection(device, result)
        } else {
            requestPermission(device, result)
        }
    }

    private fun requestPermission(device: UsbDevice, result: MethodChannel.Result) {
        // A count of 1 means only the first matching broadcast releases the waiting thread.
        val latch = CountDownLatch(1)
        var granted = false

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // The same receiver class could see other broadcasts. Only our own action may set
                // granted and release the latch.
                if (ACTION_USB_PERMISSION != intent.action) return
                granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                latch.countDown()
            }
        }

        val filter = IntentFilter(ACTION_USB_PERMISSION)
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
        usbManager.requestPermission(device, pi)

        Thread {
            // Waits at most PERMISSION_TIMEOUT_SECONDS (15 s). If no broadcast arrives in time,
            // granted stays false and the request is reported as PERMISSION_DENIED.
            latch.await(PERMISSION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // The receiver is unregistered on both the grant path and the timeout path. Errors
            // from unregistering are swallowed so they cannot stop the reply.
            try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}

            // This runs on the worker thread, so openConnection must reply only through
            // safeSuccess/safeError, never through result directly.
            if (granted) openConnection(device, result)
            else safeError(result, "PERMISSION_DENIED", "Permissao USB negada para ${device.deviceName}")
        }.start()
    }

    private fun openConnection(device: UsbDevice, result: MethodChannel.Result) {
        val protocol = detectProtocol(device)

        Log.d(TAG, "Device VID:${device.vendorId} PID:${device.productId} protocolo=$protocol ${buildInterfaceLog(device)}")

        val connection = usbManager.openDevice(device)
            ?: return safeError(result, "OPEN_FAILED", "Falha ao abrir device ${device.deviceName}")

        when (protocol) {
            DeviceProtocol.PRINTER_CLASS -> openPrinterClass(device, connection, result)
            DeviceProtocol.CDC_ACM       -> openCdcAcm(device, connection, result)
            DeviceProtocol.UNKNOWN       -> {
                // Tenta printer class por fallback (qualquer interface com bulk-out).
                openPrinterClass(device, connection, result)
            }
        }
    }

    // ── Modo Printer Class (bInterfaceClass = 0x07) ───────────────────────────

    private fun openPrinterClass(device: UsbDevice, connection: UsbDeviceConnection, result: MethodChannel.Result) {
        val iface = findPrinterInterface(device)
            ?: run {
                // Each failure path closes the freshly opened connection before replying, so no
                // device handle is left open.
                connection.close()
                return safeError(result, "NO_INTERFACE",
                    "Nenhuma interface bulk-out em ${device.deviceName}. ${buildInterfaceLog(device)}")
            }

        val epOut = findBulkOutEndpoint(iface)
            ?: run {
                connection.close()
                return safeError(result, "NO_ENDPOINT",
                    "Nenhum endpoint bulk-out na interface ${iface.id} (class=${iface.interfaceClass})")
            }

        // claimInterface com force=true.
        if (!connection.claimInterface(iface, true)) {
            connection.close()
            return safeError(result, "CLAIM_FAILED",
                "Interface ${iface.id} (class=${iface.interfaceClass}) nao reclamada. ${buildInterfaceLog(device)}")
        }

        Log.d(TAG, "Printer class: IF=${iface.id} class=${iface.interfaceClass} " +
                "EP addr=${epOut.address} maxPkt=${epOut.maxPacketSize}")

        // State is written only after the claim succeeded. Every earlier failure closes the
        // connection and leaves the fields untouched.
        activeConnection = connection
        activeEndpointOut = epOut
        activeDevice = device
        // -1 marks printer-class mode. It is the same value used when no connection is open.
        activeCdcControlIfaceId = -1
        safeSuccess(result, null)
    }

    // ── Modo CDC ACM (bInterfaceClass = 0x0a) ─────────────────────────────────
    //
    // A interface CDC Control é 0x02/subclass=0x02. A interface CDC Data é
    // 0x0a. Precisamos:
    //   1. Claim CDC Control → set baud rate via controlTransfer.
    //   2. Claim CDC Data    → bulkTransfer via EP out.

    private fun openCdcAcm(device: UsbDevice, connection: UsbDeviceConnection, result: MethodChannel.Result) {
        val controlIface = findCdcControlInterface(device)
        val dataIface    = findCdcDataInterface(device)

        if (dataIface == null) {
            connection.close()
            return safeError(result, "NO_CDC_DATA",
                "Interface CDC Data (class=10) nao encontrada. ${buildInterfaceLog(device)}")
        }

        val epOut = findBulkOutEndpoint(dataIface)
            ?: run {
                connection.close()
                return safeError(result, "NO_CDC_ENDPOINT",
                    "Sem bulk-out na interface CDC Data. ${buildInterfaceLog(device)}")
            }

        // Claim interface de controle para configurar baud rate / DTR / RTS
        if (controlIface != null) {
            // The claim result is ignored. A failed control claim does not stop the connect, and
            // the control transfers below are still attempted.
            connection.claimInterface(controlIface, true)
        }
        // Claim interface de dados — necessário para bulkTransfer
        if (!connection.claimInterface(dataIface, true)) {
            connection.close()
            return safeError(result, "CLAIM_FAILED_CDC",
                "Interface CDC Data nao reclamada. ${buildInterfaceLog(device)}")
        }

        // Configura 115200 8N1 via CDC SET_LINE_CODING
        // bmRequestType = 0x21 (Host→Device, Class, Interface)
        // bRequest = 0x20 (SET_LINE_CODING)
        val lineCodingInterfaceId = controlIface?.id ?: 0
        // The return values of both control transfers are only logged. A negative result does not
        // fail the connect.
        val lineCodingResult = connection.controlTransfer(
            0x21,           // bmRequestType
            0x20,           // bRequest: SET_LINE_CODING
            0x0000,         // wValue
            lineCodingInterfaceId,
            CDC_LINE_CODING_115200,
            CDC_LINE_CODING_115200.size,
            1000,           // ms
        )

        // SET_CONTROL_LINE_STATE: DTR+RTS (0x03) para manter linha ativa
        val controlLineResult = connection.controlTransfer(
            0x21, 0x22, 0x0003, lineCodingInterfaceId, null, 0, 1000,
        )

        Log.d(TAG, "CDC ACM: ctrl_if=$lineCodingInterfaceId data_if=${dataIface.id} " +
                "EP addr=${epOut.address} maxPkt=${epOut.maxPacketSize} " +
                "SET_LINE_CODING=$lineCodingResult SET_CONTROL_LINE=$controlLineResult")

        activeConnection = connection
        activeEndpointOut = epOut
        activeDevice = device
        // Unlike printer-class mode, this holds the interface id used for the control requests,
        // which may be 0 when no control interface was found.
        activeCdcControlIfaceId = lineCodingInterfaceId
        safeSuccess(result, null)
    }

    // ── Envio de dados ────────────────────────────────────────────────────────

    private fun printBytes(call: MethodCall, result: MethodChannel.Result) {
        val bytes = call.argument<ByteArray>("bytes")
            ?: return result.error("INVALID", "bytes missing", null)

        // The worker thread uses this snapshot taken on the main thread. A later disconnect resets
        // the fields but not these locals.
        val connection = activeConnection
        val endpoint   = activeEndpointOut

        if (connection == null || endpoint == null) {
            // Still on the main thread here, so result is answered directly.
            result.error("NOT_CONNECTED", "Sem conexao USB. Chame usb_connect primeiro.", null)
            return
        }

        Log.d(TAG, "Enviando ${bytes.size} bytes → EP addr=${endpoint.address} maxPkt=${endpoint.maxPacketSize}")

        // bulkTransfer pode bloquear — roda em thread de trabalho para não
        // travar o main thread.
        Thread {
            var offset = 0
            // The offset advances by the bytes actually accepted, not by the chunk size. With full
            // transfers, 40,000 bytes go out as 16,384 + 16,384 + 7,232. An empty array skips the
            // loop and succeeds at once.
            while (offset < bytes.size) {
                val len = minOf(bytes.size - offset, BULK_CHUNK_SIZE)
                val sent = connection.bulkTransfer(
                    endpoint,
                    bytes,
                    offset,
                    len,
                    PRINT_TIMEOUT_MS,
                )
                // Only a negative return aborts. Bytes sent before the failure have already
                // reached the device, and the error reports the offset where it stopped.
                if (sent < 0) {
                    safeError(result, "PRINT_FAILED",
                        "bulkTransfer retornou $sent no offset $offset/${bytes.size}. " +
                        "EP addr=${endpoint.address} maxPkt=${endpoint.maxPacketSize}")
                    return@Thread
                }
                offset += sent
            }
            safeSuccess(result, null)
        }.start()
    }

    private fun disconnect(result: MethodChannel.Result) {
        closeActiveConnection()
        result.success(null)
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun safeSuccess(result: MethodChannel.Result, value: Any?) {
        // Flutter MethodChannel replies must be posted on the platform (main) thread. Both helpers
        // do that, so worker threads can reply.
        activity.runOnUiThread { result.success(value) }
    }

    private fun safeError(result: MethodChannel.Result, code: String, msg: String) {
        activity.runOnUiThread { result.error(code, msg, null) }
    }

    private enum class DeviceProtocol { PRINTER_CLASS, CDC_ACM, UNKNOWN }

    /**
     * Examina as interfaces do device e retorna o protocolo mais adequado.
     * Prioridade: Printer Class > CDC ACM > UNKNOWN.
     */
    private fun detectProtocol(device: UsbDevice): DeviceProtocol {
        var hasCdcData = false
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            when (iface.interfaceClass) {
                // The first class-7 interface wins at once. A device that also exposes a CDC Data
                // interface, in any position, is treated as Printer Class.
                UsbConstants.USB_CLASS_PRINTER  -> return DeviceProtocol.PRINTER_CLASS
                UsbConstants.USB_CLASS_CDC_DATA -> hasCdcData = true  // CDC Data interface
            }
        }
        // A class-10 interface is enough for CDC_ACM. A matching CDC Control interface is not
        // required here.
        return if (hasCdcData) DeviceProtocol.CDC_ACM else DeviceProtocol.UNKNOWN
    }

    /** Interface CDC Control: class=0x02, subclass=0x02. */
    private fun findCdcControlInterface(device: UsbDevice): UsbInterface? {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_COMM && iface.interfaceSubclass == 2) return iface
        }
        return null
    }

    /** Interface CDC Data: class=0x0a. */
    private fun findCdcDataInterface(device: UsbDevice): UsbInterface? {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) return iface
        }
        return null
    }

    /**
     * Localiza a interface de impressora: primeiro por class=0x07, depois
     * qualquer interface com endpoint bulk-out.
     */
    private fun findPrinterInterface(device: UsbDevice): UsbInterface? {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return iface
        }
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Fallback: the first interface with any bulk-OUT endpoint is used, whatever its
            // class. This is also the path for UNKNOWN devices.
            if (findBulkOutEndpoint(iface) != null) return iface
        }
        return null
    }

    /** Primeiro endpoint bulk-out da interface. */
    private fun findBulkOutEndpoint(iface: UsbInterface): UsbEndpoint? {
        for (i in 0 until iface.endpointCount) {
            val ep = iface.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                ep.direction == UsbConstants.USB_DIR_OUT) return ep
        }
        return null
    }

    private fun buildInterfaceLog(device: UsbDevice): String {
        val sb = StringBuilder()
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            sb.append("IF[$i](cl=${iface.interfaceClass} sc=${iface.interfaceSubclass} " +
                      "pr=${iface.interfaceProtocol} eps=${iface.endpointCount}) ")
        }
        return sb.toString()
    }

    /**
     * When several devices share the same VID/PID, the first one in deviceList is used.
     */
    private fun findDevice(vid: Int, pid: Int): UsbDevice? =
        usbManager.deviceList.values.firstOrNull { it.vendorId == vid && it.productId == pid }

    private fun closeActiveConnection() {
        // With no open connection this is a no-op, so disconnect always succeeds.
        activeConnection?.close()
        activeConnection = null
        activeEndpointOut = null
        activeDevice = null
        activeCdcControlIfaceId = -1
    }
}
