package br.com.melbevel.pdvmoura.elgin_shell

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

/** The host's device policy: clearing the Device Owner, which Robolectric's shadow leaves out. */
@Implements(DevicePolicyManager::class)
class DeviceOwnerShadow : ShadowDevicePolicyManager() {
    @Implementation
    protected fun clearDeviceOwnerApp(packageName: String) {
        setDeviceOwner(null)
    }
}

/** The host's USB service: keeps the permission request open until the host answers it. */
@Implements(UsbManager::class)
class UsbHostShadow : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        pendingPermission = device to pi
    }

    companion object {
        @Volatile var pendingPermission: Pair<UsbDevice, PendingIntent>? = null
    }
}

/**
 * The device's end of a USB connection: bytes sent to an OUT endpoint are kept per device, and an
 * IN transfer returns what the device was made to send (or times out).
 */
@Implements(UsbDeviceConnection::class)
class UsbLineShadow : ShadowUsbDeviceConnection() {
    @RealObject lateinit var real: UsbDeviceConnection

    private val line: Line get() = line(ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val line = line
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            synchronized(line.received) { line.received.write(buffer, offset, length) }
            return length
        }
        // Coming back for more, the reader has handed on what it took last.
        line.unhanded.addAndGet(-line.taken)
        line.taken = 0
        val chunk = line.incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val n = minOf(chunk.size, length)
        line.taken = n
        System.arraycopy(chunk, 0, buffer, offset, n)
        if (n < chunk.size) line.incoming.addFirst(chunk.copyOfRange(n, chunk.size))
        return n
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        if (request == 0x20 && buffer != null) line.lineCoding = buffer.copyOf(length)
        return length
    }

    class Line {
        val received = ByteArrayOutputStream()
        val incoming = LinkedBlockingDeque<ByteArray>()
        @Volatile var lineCoding: ByteArray? = null
        /** Bytes sent by the device that the app's reader has not yet handed on, and those it took last. */
        val unhanded = AtomicInteger()
        @Volatile var taken = 0
    }

    companion object {
        private val lines = ConcurrentHashMap<String, Line>()

        fun line(deviceName: String): Line = lines.getOrPut(deviceName) { Line() }

        fun resetLines() = lines.clear()
    }
}
