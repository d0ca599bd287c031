// Stand-in for Flutter's io.flutter.plugin.common.StandardMethodCodec (the Flutter engine is not in
// this project): only the INSTANCE that channels are built with; method calls pass as objects.
package io.flutter.plugin.common;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }
}
