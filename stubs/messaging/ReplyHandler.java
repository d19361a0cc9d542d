// Stands in for the Flutter engine's channel part; the Dart side is not here.
package messaging;

public interface ReplyHandler {
    void onKeyEventReply(Object reply);
}
