// Stand-in for Flutter's io.flutter.plugin.common.StandardMessageCodec (the Flutter engine is not in
// this project): only the INSTANCE that channels are built with; messages pass as objects.
package io.flutter.plugin.common;

public final class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private StandardMessageCodec() {
    }
}
