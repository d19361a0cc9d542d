// Stands in for the Flutter engine's channel part; the Dart side is not here.
package messaging;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** An event channel: a named stream from this side to the Dart side. */
public final class EventChannel {
    public final Messenger messenger;
    public final String name;
    public final Codec codec = new Codec();

    public EventChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        // A null handler still registers here, so a later listen throws; Flutter unregisters the
        // stream instead.
        messenger.setStreamHandler(name, new Requests(this, handler));
    }

    public interface StreamHandler {
        void onListen(Sink sink);

        void onCancel();
    }

    /** Answers listen and cancel, and holds the sink of the current listen. */
    public static final class Requests {
        public final AtomicReference<Sink> activeSink = new AtomicReference<>();
        public final EventChannel channel;
        private final StreamHandler handler;

        Requests(EventChannel channel, StreamHandler handler) {
            this.channel = channel;
            this.handler = handler;
        }

        void listen() {
            Sink sink = new Sink(this);
            // Unlike Flutter, a repeated listen skips onCancel, and an exception from onListen
            // leaves the new sink active.
            Sink previous = activeSink.getAndSet(sink);
            if (previous != null) {
                previous.ended.set(true);
            }
            handler.onListen(sink);
        }

        void cancel() {
            Sink previous = activeSink.getAndSet(null);
            if (previous != null) {
                previous.ended.set(true);
                handler.onCancel();
            }
        }
    }

    /** The sink of one listen. */
    public static final class Sink {
        public final AtomicBoolean ended = new AtomicBoolean();
        public final Requests requests;

        Sink(Requests requests) {
            this.requests = requests;
        }
    }

    public static final class Codec {
        /** Encodes a success envelope, a JSON array holding the event. */
        public Object encodeSuccessEnvelope(Object event) {
            return new JSONArray().put(JSONObject.wrap(event)).toString();
        }
    }
}
