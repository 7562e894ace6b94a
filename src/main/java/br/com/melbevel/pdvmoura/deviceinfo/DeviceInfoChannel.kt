/*
 * Answers Flutter method calls about the device's hardware: for "getModel" it replies with a map
 * of five Build identity strings (manufacturer, model, brand, device, product).
 */
package br.com.melbevel.pdvmoura.deviceinfo

import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Canal Flutter que expõe informações de hardware do dispositivo.
 */
class DeviceInfoChannel : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "pdvmoura/device_info"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Method names are matched exactly. An unknown name such as "getSerial" falls to
        // notImplemented, which the Dart caller sees as a MissingPluginException.
        when (call.method) {
            "getModel" -> result.success(
                mapOf(
                    "manufacturer" to Build.MANUFACTURER,
                    "model" to Build.MODEL,
                    "brand" to Build.BRAND,
                    "device" to Build.DEVICE,
                    "product" to Build.PRODUCT,
                )
            )
            else -> result.notImplemented()
        }
    }
}
