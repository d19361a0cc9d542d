// Stands in for the Flutter engine's channel part; the Dart side is not here.
package keyevent;

public interface HandledCallback {
    void onHandled(boolean handled);
}
