// Stands in for the Flutter engine's channel part; the Dart side is not here.
package messaging;

import app.gps.channel.ChannelCall;
import results.MethodResult;

public interface CallHandler {
    void onMethodCall(ChannelCall call, MethodResult result);
}
