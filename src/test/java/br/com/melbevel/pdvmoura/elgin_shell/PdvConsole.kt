/*
 * Drives MainActivity under Robolectric as both the Dart side and the device, for the interactive
 * console and for the tests in this package. PdvHost builds the activity, records every message
 * the app sends to Dart, and invokes method channels as Dart would. It then pumps the main looper
 * until replies land, and it fakes system events: device owner, the HOME role, alarms, USB attach,
 * permission and bytes, a payment app, and activity results. PdvConsole reads typed lines on a
 * daemon thread and maps each one to a host command or a channel call. On every tick it advances
 * the looper clock by the real time elapsed, then prints finished replies, Dart messages and
 * started activities. A PdvHost must be built before any channel call, because its init resets the
 * static USB shadow state that the app reads.
 */
package br.com.melbevel.pdvmoura.elgin_shell

import android.app.Activity
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import br.com.melbevel.pdvmoura.kiosk.KioskAdminReceiver
import br.com.gertec.easylayer.printer.Printer
import br.com.melbevel.pdvmoura.kiosk.KioskWatchdog
import com.elgin.e1.Impressora.Termica
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLog
import org.xmlpull.v1.XmlPullParser

/**
 * The host's part (Android under Robolectric, the Dart side and the device) for the start
 * command and the tests: starts MainActivity, calls channels as Dart does and plays the device.
 */
class PdvHost {
    val app: Context = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through create, start and resume, so the Flutter engine exists by
     * the time messenger reads it below.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    /**
     * Captured once at construction; every call, listen and cancel goes through this messenger.
     */
    val messenger = activity.flutterEngine.binaryMessenger
    /**
     * Each entry is one formatted "channel method arguments" string; the console prints and clears
     * it with removeAll while the handler may still be adding entries.
     */
    val toDart = CopyOnWriteArrayList<String>()
    /**
     * The double bang makes construction fail at once if there is no UsbManager.
     */
    private val usb = app.getSystemService(UsbManager::class.java)!!
    private val home = ComponentName(app, "br.com.melbevel.pdvmoura.kiosk.KioskHomeActivity")
    /**
     * The same filter serves as the launcher's HOME filter and as the preferred-activity filter in
     * answerHomeRole, so both match exactly the HOME intent.
     */
    private val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
    }

    init {
        // Static shadow state outlives a test instance, so the USB lines and any pending
        // permission request are cleared for each new host.
        UsbLineShadow.resetLines()
        UsbHostShadow.pendingPermission = null
        // As on a device, bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // Each outgoing message is stored as text through show, so byte arrays appear as hex and
        // maps and lists appear in their printed form.
        messenger.setDartHandler { channel, call -> toDart.add("$channel ${call.method} ${show(call.arguments)}") }
        // The device's own launcher and the HOME role, as on a phone.
        val pm = shadowOf(app.packageManager)
        // The device launcher becomes a HOME candidate alongside any HOME activity the manifest
        // declares, and the chooser setting stops the package manager from silently picking one
        // when several match.
        pm.addActivityIfNotPresent(LAUNCHER)
        pm.addIntentFilterForActivity(LAUNCHER, homeFilter)
        pm.setShouldShowActivityChooser(true)
        // ROLE_HOME is only made available here; it becomes held only when answerHomeRole accepts.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
    }

    /**
     * Collects one method-channel answer: success sets value, error sets error to the code only,
     * and notImplemented sets its flag; text keeps the full line the console prints.
     */
    class Reply : MethodChannel.Result {
        /**
         * Volatile so that the loop in await sees the flag set by whichever thread answered the
         * call.
         */
        @Volatile var done = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        var text = ""

        /**
         * A null success still sets done, so value == null after done does not mean there was no
         * answer; check error and notImplemented instead.
         */
        override fun success(result: Any?) = finish("success ${show(result)}") { value = result }
        override fun error(code: String, message: String?, details: Any?) =
            finish("error $code: $message ${show(details)}") { error = code }
        override fun notImplemented() = finish("not implemented") { notImplemented = true }

        /**
         * The fields are set first, then text, then the volatile done, so a reader that sees done
         * true also sees the value or error.
         */
        private fun finish(line: String, set: () -> Unit) {
            set(); text = line; done = true
        }
    }

    /**
     * With waitMs 0 the deadline already equals the current time, so await skips the loop, idles
     * once and returns; the Reply may still be pending, and callers poll done later.
     */
    fun call(channel: String, method: String, arguments: Any? = null, waitMs: Long = 5_000): Reply {
        val reply = Reply()
        messenger.invokeMethod(channel, method, arguments, reply)
        await(waitMs) { reply.done }
        return reply
    }

    /**
     * The console passes a list whose add prints each event instead of storing it, so events can
     * be shown live.
     */
    fun listen(channel: String, events: MutableList<Any?> = CopyOnWriteArrayList()): MutableList<Any?> {
        val served = messenger.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(code: String, message: String?, details: Any?) { events.add("error $code: $message") }
            override fun endOfStream() { events.add("end of stream") }
        })
        // listen returns false when nothing serves the channel, and check turns that into an
        // IllegalStateException carrying "nada serve".
        check(served) { "nada serve $channel" }
        return events
    }

    /** Runs the main looper until [done] holds or [ms] pass; replies from worker threads land here. */
    fun await(ms: Long, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + ms
        // Each pass runs the due looper tasks and sleeps 5 ms, so a 2000 ms wait polls roughly
        // every 5 ms.
        while (!done() && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(5) }
        // One last idle delivers work posted just before the deadline, and the result is read
        // again afterwards, so an answer that lands at the very end still counts.
        idle()
        return done()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Advancing the looper clock runs delayed tasks without waiting in real time; this is how the
     * tests reach 12 s and 20 s timeouts at once.
     */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // ── the device ────────────────────────────────────────────────────

    fun deviceOwner(on: Boolean) {
        val dpm = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        // Passing null clears the device owner.
        dpm.setDeviceOwner(if (on) ComponentName(app, KioskAdminReceiver::class.java) else null)
    }

    /** The user answers the open HOME-role request. */
    fun answerHomeRole(accept: Boolean) {
        // Takes the newest started-for-result request; with none open it throws.
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("nenhum pedido de HOME aberto")
        // The preferred HOME entry and the held role are set before the result is delivered, so
        // the activity's result handling already sees them.
        if (accept) {
            @Suppress("DEPRECATION")
            app.packageManager.addPreferredActivity(homeFilter, 0, null, home)
            shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_HOME)
        }
        shadowOf(activity).receiveResult(request.intent, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** HOME pressed: the system starts whichever HOME the device resolves. */
    fun pressHome(): Activity? {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // With no resolution the method returns null.
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return null
        // A HOME that resolves outside the app's package, such as the device launcher or a
        // chooser, yields null; the console prints this as the device's launcher.
        if (info.packageName != app.packageName) return null
        return start(intent.setClassName(info.packageName, info.name))
    }

    fun fireWatchdogAlarm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Fires only the next scheduled alarm and throws when none is scheduled; the idle
        // afterwards runs whatever the alarm's receiver posted.
        val alarm = alarms.peekNextScheduledAlarm() ?: error("nenhum alarme agendado")
        alarms.fireAlarm(alarm)
        idle()
    }

    /** A new process: the in-memory "UI seen" flag starts false. */
    fun newProcess() {
        // The null receiver works only because uiSeen is a static field; reflection resets it the
        // way a process restart would.
        KioskWatchdog::class.java.getDeclaredField("uiSeen").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** Attaches a device whose interfaces have the given classes (7 printer, 2 + 10 CDC ACM). */
    fun attachUsb(vendorId: Int, productId: Int, classes: List<Int>, granted: Boolean): UsbDevice {
        // For classes [2, 10], if0 has class 2, subclass 2 and no endpoints, and if1 has class 10
        // with bulk endpoints 0x82 (IN) and 0x02 (OUT), each with a 64-byte max packet.
        val interfaces = classes.mapIndexed { i, cls ->
            UsbInterface(i, 0, "if$i", cls, if (cls == 2) 2 else 0, 0).apply {
                // The endpoint attribute 2 is the USB bulk transfer type, and the 0x80 bit of the
                // first address marks it as the IN direction.
                setEndpoints(if (cls == 2) arrayOf() else arrayOf(UsbEndpoint(0x81 + i, 2, 64, 0), UsbEndpoint(0x01 + i, 2, 64, 0)))
            }
        }
        val config = UsbConfiguration(1, "cfg", 0, 0).apply { setInterfaces(interfaces.toTypedArray()) }
        // The serial reader answers "SN" plus the product id for any package name.
        val serial = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "SN$productId" }
        // The path uses the product id modulo 1000: 0x7523 = 29987 gives "/dev/bus/usb/001/987",
        // and 0x5011 = 20497 gives ".../497"; UsbLineShadow keys its lines by this name.
        val device = UsbDevice.Builder("/dev/bus/usb/001/%03d".format(productId % 1000), vendorId, productId, 0, 0, 0,
            "Fabricante", "Produto $productId", "1.0", arrayOf(config), null, false, false, false, false, false).build(serial)
        // granted sets whether the app already holds permission for the device.
        shadowOf(usb).addOrUpdateUsbDevice(device, granted)
        return device
    }

    /** As Android on attach: starts the app's activity whose USB_DEVICE_ATTACHED filter matches a class of the device. */
    fun usbAttached(device: UsbDevice): Activity? {
        val intent = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.packageName)
        // The device class passed to the builder is 0, so the set is 0 plus each interface class.
        val classes = setOf(device.deviceClass) + (0 until device.interfaceCount).map { device.getInterface(it).interfaceClass }
        val info = app.packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA).map { it.activityInfo }.firstOrNull { info ->
            val xml = info.loadXmlMetaData(app.packageManager, UsbManager.ACTION_USB_DEVICE_ATTACHED) ?: return@firstOrNull false
            generateSequence { xml.next().takeIf { it != XmlPullParser.END_DOCUMENT } }
                .any { it == XmlPullParser.START_TAG && xml.name == "usb-device" && xml.getAttributeIntValue(null, "class", -1) in classes }
        } ?: return null
        intent.setClassName(info.packageName, info.name).putExtra(UsbManager.EXTRA_DEVICE, device)
        // startActivity only records a copy with NEW_TASK, so startedActivities reports the
        // launch; start below actually builds the activity, without that flag on its intent.
        app.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return start(intent)
    }

    /**
     * Does nothing when no attached device matches.
     */
    fun detachUsb(vendorId: Int, productId: Int) = findUsb(vendorId, productId)?.let { shadowOf(usb).removeUsbDevice(it) }

    /**
     * If two devices share the ids, the first in the device list wins.
     */
    fun findUsb(vendorId: Int, productId: Int): UsbDevice? =
        usb.deviceList.values.firstOrNull { it.vendorId == vendorId && it.productId == productId }

    /** The user answers the open USB permission dialog. */
    fun answerUsbPermission(granted: Boolean) {
        val (device, pi) = UsbHostShadow.pendingPermission ?: error("nenhum pedido de permissao USB aberto")
        // The request is cleared before answering, so a second answer without a new request
        // throws.
        UsbHostShadow.pendingPermission = null
        // Only a grant updates the shadow's permission; a denial leaves whatever permission state
        // was already set.
        if (granted) shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // Sends the app's PendingIntent with the device and the granted flag, shaped like the
        // system's own reply, then idles so the receiver runs.
        pi.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        idle()
    }

    fun usbReceived(device: UsbDevice): ByteArray =
        UsbLineShadow.line(device.deviceName).received.let { synchronized(it) { it.toByteArray() } }

    /** The device sends bytes; returns once the app has read them and the events this posted are delivered. */
    fun usbSend(device: UsbDevice, bytes: ByteArray): Boolean {
        val line = UsbLineShadow.line(device.deviceName)
        // The pending count is raised before the bytes are queued, so await can never see zero in
        // the gap between queueing and reading.
        line.unhanded.addAndGet(bytes.size)
        line.incoming.add(bytes)
        // True once the count falls back to 0 within 2 s.
        return await(2_000) { line.unhanded.get() == 0 }
    }

    /** Both printers give their held answers; returns once the Elgin prints let go have reached the app. */
    fun releasePrinters(): Boolean {
        // Termica.release returns the print threads it let go, and the wait ends when none of them
        // is alive any more.
        val released = Termica.release()
        Printer.release()
        return await(2_000) { released.none { it.isAlive } }
    }

    /** Installs (or removes) an app that answers the payment intents the plug-ins send. */
    fun paymentApp(installed: Boolean) {
        val pm = shadowOf(app.packageManager)
        // When uninstalling, the package is removed and nothing else happens.
        if (!installed) return pm.removePackage(PAY_APP.packageName)
        pm.addActivityIfNotPresent(PAY_APP)
        fun filter(action: String, scheme: String?) = IntentFilter(action).apply {
            // CATEGORY_DEFAULT is added to every filter, so implicit starts of these actions
            // resolve to PAY_APP.
            addCategory(Intent.CATEGORY_DEFAULT); scheme?.let { addDataScheme(it) }
        }
        listOf("lio", "payment-app", "cancel-app").forEach { pm.addIntentFilterForActivity(PAY_APP, filter(Intent.ACTION_VIEW, it)) }
        // The PayGo action matches only when the data carries the moura-tef-paygo scheme, while
        // the CliSiTef action filter has no data scheme.
        pm.addIntentFilterForActivity(PAY_APP, filter("br.com.setis.payment.TRANSACTION", "moura-tef-paygo"))
        pm.addIntentFilterForActivity(PAY_APP, filter("br.com.softwareexpress.sitef.msitef.ACTIVITY_CLISITEF", null))
    }

    /** The payment app opens a deep link; Android routes it by the manifest. */
    fun reply(uri: String): Activity? {
        // BROWSABLE is added as for a deep link; unlike pressHome, no package check is made, so
        // any resolving activity is started.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return null
        return start(intent.setClassName(info.packageName, info.name))
    }

    /** The app started for a result (the newest) answers it. */
    fun activityResult(resultCode: Int, extras: Map<String, Any?>) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("nenhuma activity aguardando resultado")
        // Every extra becomes a String: {"code": 0} arrives as "0", and a null value stays null.
        val data = Intent().putExtras(Bundle().apply { extras.forEach { (k, v) -> putString(k, v?.toString()) } })
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        idle()
    }

    /** The activities started since the last look, oldest first (Robolectric hands out the newest first). */
    fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().asReversed()

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs the full lifecycle, and the idle afterwards delivers what the activity
        // posted.
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    companion object {
        val LAUNCHER = ComponentName("com.android.launcher", "com.android.launcher.Launcher")
        val PAY_APP = ComponentName("stand.in.payments", "stand.in.payments.PaymentActivity")

        /** Values as the console prints them: byte arrays as hex:… */
        fun show(value: Any?): String = when (value) {
            null -> "null"
            is ByteArray -> "hex:" + value.joinToString("") { "%02x".format(it) }
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            else -> value.toString()
        }

        /** JSON to channel values; strings "hex:…", "b64:…" and "file:…" become byte arrays. */
        fun fromJson(value: Any?): Any? = when (value) {
            // JSON null maps to Kotlin null so that channel arguments carry a real null.
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            is String -> when {
                // "hex:1b40" gives [0x1b, 0x40]; each pair of hex digits becomes one byte.
                value.startsWith("hex:") -> value.substring(4).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                value.startsWith("b64:") -> Base64.decode(value.substring(4), Base64.DEFAULT)
                // The path is resolved against the working directory, and the whole file is read
                // as bytes.
                value.startsWith("file:") -> File(value.substring(5)).readBytes()
                else -> value
            }
            else -> value
        }
    }
}

/** The start command: MainActivity under Robolectric, driven by typed lines (see README). */
@RunWith(RobolectricTestRunner::class)
class PdvConsole {
    @Test
    fun run() {
        // Android logs go to standard output, interleaved with the console's own lines.
        ShadowLog.stream = System.out
        val host = PdvHost()
        val lines = LinkedBlockingQueue<String>()
        // The reader is a daemon so it never keeps the JVM alive, and at end of input it queues
        // "quit" so the loop stops.
        Thread { System.`in`.bufferedReader().forEachLine { lines.add(it) }; lines.add("quit") }.apply { isDaemon = true }.start()
        val waiting = mutableListOf<Pair<String, PdvHost.Reply>>()
        // Server sockets opened by sitef-host are kept here and closed on quit.
        val sockets = mutableListOf<ServerSocket>()
        var clock = System.currentTimeMillis()
        println("pdvmoura pronto")
        while (true) {
            // Polling with a 50 ms timeout keeps the loop ticking, so timers still run while no
            // line arrives.
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
            val now = System.currentTimeMillis()
            // The looper clock follows wall time, so delayed tasks fire as they would on a device.
            host.advance(now - clock)
            clock = now
            if (line == "quit") break
            // Blank lines and lines starting with # are skipped.
            if (!line.isNullOrEmpty() && !line.startsWith("#")) {
                val before = waiting.size
                try {
                    command(host, line, waiting, sockets)
                } catch (e: Throwable) {
                    // Any failure is printed and the loop goes on, so one bad line does not end
                    // the session.
                    println("! ${e.javaClass.simpleName}: ${e.message}")
                }
                // A call waits for its own reply; a host control for the replies it may release.
                host.await(2_000) { waiting.drop(if (waiting.size > before) before else 0).all { it.second.done } }
            }
            // Finished Replies are printed and dropped, while unfinished ones stay for later
            // ticks.
            waiting.removeAll { (label, reply) -> reply.done.also { if (it) println("< $label: ${reply.text}") } }
            host.toDart.removeAll { println("> dart: $it"); true }
            host.startedActivities().forEach { intent ->
                println("> activity: ${intent.action} ${intent.dataString ?: ""} ${PdvHost.show(intent.extras?.keySet()?.associateWith { intent.extras?.get(it) })}")
            }
        }
        sockets.forEach { it.close() }
    }

    private fun command(host: PdvHost, line: String, waiting: MutableList<Pair<String, PdvHost.Reply>>, sockets: MutableList<ServerSocket>) {
        // A limit of 3 keeps everything after the second word, JSON spaces included, in rest.
        val words = line.split(Regex("\\s+"), limit = 3)
        val arg = words.getOrNull(1)
        val rest = words.getOrNull(2)
        fun flag(word: String?) = word in listOf("on", "yes", "granted", "accept", "install", "true")
        when (words[0]) {
            "listen" -> host.listen(arg!!, object : CopyOnWriteArrayList<Any?>() {
                override fun add(element: Any?): Boolean = println("< event $arg: ${PdvHost.show(element)}").let { true }
            })
            "cancel" -> check(host.messenger.cancel(arg!!, null)) { "nada serve $arg" }
            "clock" -> host.advance(arg!!.toLong())
            "owner" -> host.deviceOwner(flag(arg))
            "role" -> host.answerHomeRole(flag(arg))
            "home" -> println(host.pressHome()?.let { "HOME: ${it.javaClass.simpleName} finishing=${it.isFinishing}" } ?: "HOME: launcher do aparelho")
            "alarm" -> host.fireWatchdogAlarm()
            "newprocess" -> host.newProcess()
            "usb" -> when (arg) {
                "attach" -> rest!!.split(" ").let { w ->
                    val device = host.attachUsb(w[0].toInt(), w[1].toInt(), w.drop(2).filter { it != "granted" }.map { it.toInt() }, "granted" in w)
                    host.usbAttached(device)?.let { println("USB: ${it.javaClass.simpleName} finishing=${it.isFinishing}") }
                }
                "detach" -> rest!!.split(" ").let { host.detachUsb(it[0].toInt(), it[1].toInt()) }
                "permission" -> host.answerUsbPermission(flag(rest))
                else -> {
                    // Form "usb <vid> <pid> received|send <hex:…>", where the first word of rest
                    // is the product id.
                    val device = host.findUsb(arg!!.toInt(), rest!!.split(" ")[0].toInt()) ?: error("dispositivo nao conectado")
                    val w = rest.split(" ")
                    when (w.getOrNull(1)) {
                        "received" -> println("< usb ${device.deviceName} recebeu ${PdvHost.show(host.usbReceived(device))}")
                        "send" -> host.usbSend(device, PdvHost.fromJson(w[2]) as ByteArray)
                        else -> error("usb <vid> <pid> received | send hex:…")
                    }
                }
            }
            "printer" -> if (arg == "hold") {
                // Both printers are held together; any other argument releases them.
                Termica.hold(); Printer.hold()
            } else {
                host.releasePrinters()
            }
            "sitef-host" -> sockets.add(ServerSocket(arg!!.toInt(), 50, InetAddress.getLoopbackAddress()).also {
                // Each connection is accepted and closed at once, which is enough for configure to
                // find the host reachable; runCatching ends the thread when the socket is closed.
                Thread { runCatching { while (true) it.accept().close() } }.apply { isDaemon = true }.start()
                println("SiTef ouvindo em 127.0.0.1:${it.localPort}")
            })
            "payapp" -> host.paymentApp(flag(arg))
            "reply" -> println("reply: ${host.reply(arg!!)?.javaClass?.simpleName ?: "nenhuma activity responde"}")
            "result" -> host.activityResult(arg!!.toInt(), (PdvHost.fromJson(JSONObject(rest ?: "{}")) as Map<*, *>).mapKeys { it.key.toString() })
            else -> {
                // Any other first word is a channel name: "<channel> <method> [json]".
                val args = rest?.let { PdvHost.fromJson(JSONTokener(it).nextValue()) }
                // The call waits 0 ms and is tracked in waiting, so the loop prints it once it
                // finishes; without a method, error throws before anything is invoked.
                waiting.add("${words[0]} $arg" to host.call(words[0], arg ?: error("uso: <canal> <metodo> [json]"), args, 0))
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the console's single test through JUnit, so the Robolectric runner sets up
            // Android before run starts.
            val result = JUnitCore.runClasses(PdvConsole::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 only if the run succeeded.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
