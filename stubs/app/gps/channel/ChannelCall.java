// Stands in for the Flutter engine's channel part; the Dart side is not here.
package app.gps.channel;

import java.util.Map;

/** One method call from the Dart side: its name and its argument map. */
public final class ChannelCall {
    public final String method;
    public final Map<String, Object> arguments;

    public ChannelCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
