// Stands in for the Flutter engine's channel part; the Dart side is not here.
package l0;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** An event channel: a = the messenger, b = its name, c = its codec. */
public final class g_2 {
    public final Messenger a;
    public final String b;
    public final Codec c = new Codec();

    public g_2(Messenger messenger, String name) {
        this.a = messenger;
        this.b = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        a.setStreamHandler(b, new Requests(this, handler));
    }

    public interface StreamHandler {
        void onListen(Sink sink);

        void onCancel();
    }

    /** Answers listen and cancel: d = the active sink, e = the event channel. */
    public static final class Requests {
        public final AtomicReference<Sink> d = new AtomicReference<>();
        public final g_2 e;
        private final StreamHandler handler;

        Requests(g_2 channel, StreamHandler handler) {
            this.e = channel;
            this.handler = handler;
        }

        void listen() {
            Sink sink = new Sink(this);
            Sink previous = d.getAndSet(sink);
            if (previous != null) {
                previous.a.set(true);
            }
            handler.onListen(sink);
        }

        void cancel() {
            Sink previous = d.getAndSet(null);
            if (previous != null) {
                previous.a.set(true);
                handler.onCancel();
            }
        }
    }

    /** The sink of one listen: a = set when it has ended, b = its stream handler. */
    public static final class Sink {
        public final AtomicBoolean a = new AtomicBoolean();
        public final Requests b;

        Sink(Requests requests) {
            this.b = requests;
        }
    }

    public static final class Codec {
        /** Encodes a success envelope, a JSON array holding the event. */
        public Object d(Object event) {
            return new JSONArray().put(JSONObject.wrap(event)).toString();
        }
    }
}
