/*
 * Bridges Flutter method and event channels to a SitefTransactionController bound to the current
 * Activity. Most calls are queued on one worker thread, which runs them in arrival order against a
 * controller fetched or built on demand, and posts the replies back to the main looper.
 * printSk210Receipts and diagnoseUsb instead run on the calling thread. The controller is built
 * when an Activity attaches and disposed on the worker whenever it detaches, including for config
 * changes, so a later attach or call builds a fresh one.
 */
package br.com.melbevel.sitef.federated_sitef_android

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FederatedSitefAndroidPlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    ActivityAware {
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * One thread, so controller calls run one at a time in the order received, and a queued
     * dispose runs only after calls already queued.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * These fields are written on the main thread and read from the worker, so Volatile makes each
     * write visible there.
     */
    @Volatile private var applicationContext: Context? = null
    @Volatile private var activity: Activity? = null
    @Volatile private var controller: SitefTransactionController? = null
    @Volatile private var eventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, METHODS_CHANNEL)
        eventChannel = EventChannel(binding.binaryMessenger, EVENTS_CHANNEL)
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
        // Dispose is queued before shutdown, and shutdown still runs tasks already queued, so the
        // old controller is disposed after pending calls finish.
        disposeControllerOnWorker()
        worker.shutdown()
        activity = null
        applicationContext = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.argumentsAsMap()
        when (call.method) {
            "configure" -> runOnWorker(result) { it.configure(arguments) }
            "startTransaction" -> runOnWorker(result) { it.startTransaction(arguments) }
            "continueTransaction" -> {
                // Calls with no value to return yield null, which reaches Dart as a successful
                // null result.
                runOnWorker(result) {
                    it.continueTransaction(arguments)
                    null
                }
            }
            "abortTransaction" -> {
                runOnWorker(result) {
                    it.abortTransaction(arguments)
                    null
                }
            }
            "printSk210Receipts" -> {
                // Runs on the calling thread and hands result to the controller, which replies
                // itself; only errors raised while getting the controller or starting the print
                // are answered here, with the same codes runOnWorker uses.
                try {
                    getController().printSk210Receipts(arguments, result)
                } catch (error: IllegalStateException) {
                    result.error("activity_unavailable", error.message, null)
                } catch (error: Exception) {
                    result.error("native_exception", error.message, null)
                }
            }
            "startRefund" -> runOnWorker(result) { it.startRefund(arguments) }
            "finishTransaction" -> runOnWorker(result) { it.finishTransaction(arguments) }
            "getPendingTransactions" ->
                runOnWorker(result) { it.getPendingTransactions(arguments) }
            "resolvePendingTransaction" ->
                runOnWorker(result) { it.resolvePendingTransaction(arguments) }
            "openAdministrativeMenu" ->
                runOnWorker(result) { it.openAdministrativeMenu() }
            "sendTrace" ->
                runOnWorker(result) { it.sendTrace() }
            "diagnoseUsb" ->
                dispatchOnMain(result) { buildUsbDiagnostic() }
            else -> result.notImplemented()
        }
    }

    /**
     * Every reply, success or error, is posted to the main looper because the block runs on the
     * worker thread. Any IllegalStateException, from getController or from the block itself, maps
     * to activity_unavailable, and any other Exception to native_exception.
     */
    private fun runOnWorker(
        result: MethodChannel.Result,
        block: (SitefTransactionController) -> Any?,
    ) {
        worker.execute {
            try {
                val value = block(getController())
                mainHandler.post { result.success(value) }
            } catch (error: IllegalStateException) {
                mainHandler.post { result.error("activity_unavailable", error.message, null) }
            } catch (error: Exception) {
                mainHandler.post { result.error("native_exception", error.message, null) }
            }
        }
    }

    /**
     * Runs the block synchronously on the caller's thread and replies at once, with the same error
     * codes as runOnWorker.
     */
    private fun dispatchOnMain(result: MethodChannel.Result, block: () -> Any?) {
        try {
            result.success(block())
        } catch (error: IllegalStateException) {
            result.error("activity_unavailable", error.message, null)
        } catch (error: Exception) {
            result.error("native_exception", error.message, null)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Keeps an existing controller and builds one only when none exists; buildController can
        // still return null without an application context, leaving getController to retry later.
        synchronized(this) { controller = controller ?: buildController() }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
        // Disposing even on config changes means the reattach below builds a new controller for
        // the new Activity.
        disposeControllerOnWorker()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        synchronized(this) { controller = controller ?: buildController() }
    }

    override fun onDetachedFromActivity() {
        activity = null
        disposeControllerOnWorker()
    }

    private fun disposeControllerOnWorker() {
        // Clearing the field first makes later calls build a fresh controller instead of reaching
        // the disposed one.
        val existing = controller ?: return
        controller = null
        // Once onDetachedFromEngine has shut the worker down, execute would reject the task, so
        // dispose runs inline; runCatching drops any error from dispose in both paths.
        if (worker.isShutdown) {
            runCatching { existing.dispose() }
            return
        }
        worker.execute { runCatching { existing.dispose() } }
    }

    private fun buildController(): SitefTransactionController? {
        val context = applicationContext ?: return null
        val currentActivity = activity ?: return null
        // The activity lambda prefers the activity held now and falls back to the one captured
        // here; the event lambda posts each payload to the main looper and drops it when no Dart
        // listener is attached.
        return SitefTransactionController(
            context,
            { activity ?: currentActivity },
            { payload -> mainHandler.post { eventSink?.success(payload) } },
        )
    }

    /**
     * Synchronized on the same lock as the attach callbacks, so worker and main-thread access
     * cannot build two controllers at once; with no context or Activity it throws, which callers
     * report as activity_unavailable.
     */
    @Synchronized
    private fun getController(): SitefTransactionController =
        controller ?: buildController()?.also { controller = it }
            ?: throw IllegalStateException("Activity indisponivel para inicializar o CliSiTef.")

    private fun buildUsbDiagnostic(): Map<String, Any?> {
        val context = applicationContext
            ?: throw IllegalStateException("Contexto indisponivel para diagnostico USB.")
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Devices are sorted by deviceId so the list order is stable between calls; null product,
        // manufacturer and interface names become empty strings.
        val devices = usbManager.deviceList.values
            .sortedBy { device -> device.deviceId }
            .map { device ->
                mapOf(
                    "deviceId" to device.deviceId,
                    "deviceName" to device.deviceName,
                    "productName" to (device.productName ?: ""),
                    "manufacturerName" to (device.manufacturerName ?: ""),
                    "vendorId" to device.vendorId,
                    "productId" to device.productId,
                    "deviceClass" to device.deviceClass,
                    "deviceSubclass" to device.deviceSubclass,
                    "deviceProtocol" to device.deviceProtocol,
                    "interfaceCount" to device.interfaceCount,
                    "hasPermission" to usbManager.hasPermission(device),
                    "interfaces" to (0 until device.interfaceCount).map { index ->
                        val usbInterface = device.getInterface(index)
                        // One map per interface index from 0 to interfaceCount minus 1, so a
                        // device reporting 2 interfaces yields entries for indexes 0 and 1.
                        mapOf(
                            "id" to usbInterface.id,
                            "alternateSetting" to usbInterface.alternateSetting,
                            "interfaceClass" to usbInterface.interfaceClass,
                            "interfaceSubclass" to usbInterface.interfaceSubclass,
                            "interfaceProtocol" to usbInterface.interfaceProtocol,
                            "name" to (usbInterface.name ?: ""),
                        )
                    },
                )
            }

        return mapOf(
            "packageName" to context.packageName,
            "sdkInt" to Build.VERSION.SDK_INT,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "hasUsbHostFeature" to context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST),
            "deviceCount" to devices.size,
            "devices" to devices,
        )
    }

    /**
     * Only the map type is tested, not key or value types; null or non-map arguments give an empty
     * map, so every handler receives a map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun MethodCall.argumentsAsMap(): Map<String, Any?> =
        (arguments as? Map<String, Any?>) ?: emptyMap()

    companion object {
        private const val METHODS_CHANNEL = "federated_sitef/methods"
        private const val EVENTS_CHANNEL = "federated_sitef/events"
    }
}
