// Stand-in for the Flutter engine (not served by any registry): an in-process messenger. The
// plug-ins register their channel handlers here, and it is also the Dart side's door: invoke a
// method on a named channel and get its reply, listen/cancel on an event channel, and see each
// call a plug-in makes towards Dart.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private volatile BiConsumer<String, MethodCall> dartHandler = (channel, call) -> { };

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        dartHandler.accept(channel, call);
    }

    // ── the Dart side ──────────────────────────────────────────────────

    /** Receives every call that a plug-in makes towards Dart. */
    public void setDartHandler(BiConsumer<String, MethodCall> handler) {
        dartHandler = handler;
    }

    /** Calls a method on a channel; a channel with no handler answers notImplemented, as Flutter does. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    /** Starts listening on an event channel; false when nothing serves it. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, sink);
        return true;
    }

    public boolean cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onCancel(arguments);
        return true;
    }
}
