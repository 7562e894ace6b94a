/*
 * Adds each of the app's Flutter plug-ins to a given engine's plug-in registry in a fixed order,
 * through one static call.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins on the engine, as a Flutter app's build generates it.
 */
public final class GeneratedPluginRegistrant {
    /**
     * Private, so the class is used only through its static method.
     */
    private GeneratedPluginRegistrant() {
    }

    /**
     * Each call creates fresh plug-in objects and adds them to the engine passed in.
     */
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new br.com.melbevel.pos_platform.PosPlatformPlugin());
        flutterEngine.getPlugins().add(new br.com.melbevel.scale_serial.ScaleSerialPlugin());
        flutterEngine.getPlugins().add(new br.com.melbevel.elgin_printer_sdk.ElginPrinterSdkPlugin());
        flutterEngine.getPlugins().add(new br.com.melbevel.sitef.federated_sitef_android.FederatedSitefAndroidPlugin());
        flutterEngine.getPlugins().add(new br.com.melbevel.tef.cielolio.CieloLioPlugin());
        flutterEngine.getPlugins().add(new br.com.melbevel.tef.stone.StonePlugin());
        flutterEngine.getPlugins().add(new br.com.melbevel.tef.paygo.PaygoPlugin());
        flutterEngine.getPlugins().add(new br.com.melbevel.tef.sitef_intent.SitefIntentPlugin());
    }
}
