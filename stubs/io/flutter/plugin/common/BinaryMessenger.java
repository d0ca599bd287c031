// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter engine is not in this
// project). Here messages pass as objects, not encoded bytes: a channel name is routed to the one
// handler set on it; send delivers a message to it and the handler answers through a BinaryReply.
// StandInMessenger is the implementation the plugins are attached to.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Delivers message to the handler of channel; callback (may be null) receives its reply. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or with null, removes) the handler of channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }
}
