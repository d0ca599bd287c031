// Stand-in for Flutter's io.flutter.plugin.common.FlutterException (the Flutter engine is not in this
// project): an error reply of a method call, with its code, message and details.
package io.flutter.plugin.common;

public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    public FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
