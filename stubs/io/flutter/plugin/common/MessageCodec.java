// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec (the Flutter engine is not in this
// project). Messages pass as objects here, so a codec encodes nothing and the interface has no member.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
