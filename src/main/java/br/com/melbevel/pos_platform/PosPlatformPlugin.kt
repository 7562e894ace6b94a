package br.com.melbevel.pos_platform

import br.com.melbevel.pdvmoura.deviceinfo.DeviceInfoChannel
import br.com.melbevel.pdvmoura.kiosk.KioskModeChannel
import br.com.melbevel.pdvmoura.usb.UsbPrinterChannel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Ponto de entrada nativo da API POS plataforma.
 *
 * Conecta os Method Channels Dart aos módulos nativos (deviceinfo, kiosk, usb).
 * Não contém lógica de negócio — só registra canais e encaminha chamadas.
 *
 * ActivityAware é obrigatório: KioskModeChannel precisa de uma Activity ativa
 * e registra-se como ActivityResultListener.
 */
class PosPlatformPlugin : FlutterPlugin, ActivityAware {

    private var deviceInfoChannel: MethodChannel? = null
    private var kioskChannel:      MethodChannel? = null
    private var usbChannel:        MethodChannel? = null
    private var messenger:         BinaryMessenger? = null

    // Mantido para registrar/desregistrar o listener de resultado
    private var activityBinding: ActivityPluginBinding? = null
    private var kioskHandler:    KioskModeChannel?      = null

    // ── FlutterPlugin ──────────────────────────────────────────────────────

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = binding.binaryMessenger
        deviceInfoChannel = MethodChannel(binding.binaryMessenger, DeviceInfoChannel.CHANNEL).also {
            it.setMethodCallHandler(DeviceInfoChannel())
        }
    }

    /**
     * Only device_info lives with the engine; the kiosk and USB channels are cleared on activity
     * detach.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = null
        deviceInfoChannel?.setMethodCallHandler(null)
        deviceInfoChannel = null
    }

    // ── ActivityAware ──────────────────────────────────────────────────────

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Without a messenger (before engine attach or after detach), neither the kiosk nor the
        // USB channel is created.
        val msgr = messenger ?: return
        val activity = binding.activity

        // The binding is stored with the handler so detach can remove this same listener from this
        // same binding.
        kioskHandler = KioskModeChannel(activity).also { handler ->
            activityBinding = binding
            // Registrar como listener de resultado de Activity
            binding.addActivityResultListener(handler)
            kioskChannel = MethodChannel(msgr, KioskModeChannel.CHANNEL).also {
                it.setMethodCallHandler(handler)
            }
        }

        usbChannel = MethodChannel(msgr, UsbPrinterChannel.CHANNEL).also {
            it.setMethodCallHandler(UsbPrinterChannel(activity))
        }
    }

    override fun onDetachedFromActivity() {
        // The listener is removed before the binding is cleared; once the binding is null it can
        // no longer be unregistered.
        kioskHandler?.let { activityBinding?.removeActivityResultListener(it) }
        kioskHandler    = null
        activityBinding = null
        kioskChannel?.setMethodCallHandler(null)
        kioskChannel = null
        usbChannel?.setMethodCallHandler(null)
        usbChannel = null
    }

    /**
     * Config changes first run the full detach, so this builds new handlers bound to the new
     * Activity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
}
