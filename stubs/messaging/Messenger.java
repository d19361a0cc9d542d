// Stands in for the Flutter engine's channel part; the Dart side is not here.
package messaging;

import app.gps.channel.ChannelCall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import results.MethodResult;

/**
 * The one messenger of the process, as an engine hands one to its activity. The engine side sets
 * handlers by channel name; the Dart side calls methods, and listens to and cancels streams.
 */
public final class Messenger {
    public static final Messenger instance = new Messenger();

    private final Map<String, CallHandler> callHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.Requests> streams = new ConcurrentHashMap<>();
    private final Map<String, Consumer<Object>> listeners = new ConcurrentHashMap<>();

    public void setMethodCallHandler(String channel, CallHandler handler) {
        // A null handler throws NullPointerException here, where Flutter's
        // setMethodCallHandler(null) removes the handler.
        callHandlers.put(channel, handler);
    }

    void setStreamHandler(String name, EventChannel.Requests requests) {
        streams.put(name, requests);
    }

    /** Delivers a message to whatever the Dart side listens with on that name. */
    public void send(String name, Object message) {
        Consumer<Object> listener = listeners.get(name);
        if (listener != null) {
            listener.accept(message);
        }
    }

    /** The Dart side's method call on a named channel. */
    public void invokeMethod(String channel, String method, Map<String, Object> arguments, MethodResult result) {
        CallHandler handler = callHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new ChannelCall(method, arguments), result);
        }
    }

    /** The Dart side's listen on a named stream. */
    public void listen(String name, Consumer<Object> listener) {
        listeners.put(name, listener);
        // A name with no stream handler throws NullPointerException here; the engine answers the
        // Dart side with an empty reply.
        streams.get(name).listen();
    }

    /** The Dart side's cancel of a named stream. */
    public void cancel(String name) {
        listeners.remove(name);
        streams.get(name).cancel();
    }
}
