// Stand-in for the Flutter engine (not served by any registry): holds the messenger and the
// registered plug-ins, and attaches the ActivityAware ones to the host activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final Plugins registry = new Plugins();
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger);
    }

    public Plugins getPlugins() {
        return registry;
    }

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    public ActivityPluginBinding getActivityPluginBinding() {
        return activityBinding;
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
        }
        activityBinding = null;
    }

    /**
     * Unlike Flutter, this does not first detach ActivityAware plug-ins from the activity.
     */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(pluginBinding);
        plugins.clear();
    }

    public final class Plugins {
        /**
         * Flutter skips a plug-in whose class is already registered; this stub adds and attaches
         * each one given.
         */
        public void add(FlutterPlugin plugin) {
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

    }
}
