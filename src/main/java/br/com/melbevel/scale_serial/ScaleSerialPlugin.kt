/*
 * Registers the serial scale handler on a method channel and an event channel, but only while an
 * activity is attached, using the messenger saved when the engine attached. One ScaleSerialChannel
 * instance serves both channels. Detaching from the activity, including for configuration changes,
 * disposes it and clears both handlers. Reattaching builds a fresh instance.
 */
package br.com.melbevel.scale_serial

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Ponto de entrada nativo do pacote `scale_serial` no Android.
 *
 * Conecta os canais Dart (`pdvmoura/scale_serial` + `pdvmoura/scale_serial/events`)
 * ao [ScaleSerialChannel].
 */
class ScaleSerialPlugin : FlutterPlugin, ActivityAware {

    private var messenger: BinaryMessenger? = null
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var handler: ScaleSerialChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = binding.binaryMessenger
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        messenger = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // If the engine has not attached yet, no messenger is stored and no channels are created
        // for this activity.
        val msgr = messenger ?: return
        val activity = binding.activity
        val h = ScaleSerialChannel(activity)
        handler = h
        MethodChannel(msgr, "pdvmoura/scale_serial").also {
            it.setMethodCallHandler(h)
            methodChannel = it
        }
        EventChannel(msgr, "pdvmoura/scale_serial/events").also {
            it.setStreamHandler(h)
            eventChannel = it
        }
    }

    override fun onDetachedFromActivity() {
        // The handler is disposed before both channels drop their references to it.
        handler?.dispose()
        handler = null
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        eventChannel?.setStreamHandler(null)
        eventChannel = null
    }

    /**
     * Configuration changes use the same full teardown and rebuild path.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
}
