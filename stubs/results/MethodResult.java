// Stands in for the Flutter engine's channel part; the Dart side is not here.
package results;

/** The reply to one method call. */
public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
