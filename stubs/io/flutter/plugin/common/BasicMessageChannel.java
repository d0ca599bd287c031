// Stand-in for Flutter's io.flutter.plugin.common.BasicMessageChannel (the Flutter engine is not in
// this project). Messages pass as objects: the handler receives the message the caller sent and
// answers through Reply; the object it replies is what the caller gets back. The codec is kept only
// for the constructor's shape.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets (or with null, removes) the handler of this channel's messages. */
    @SuppressWarnings("unchecked")
    public void setMessageHandler(MessageHandler<T> handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
        } else {
            messenger.setMessageHandler(name, (message, reply) -> handler.onMessage((T) message, reply::reply));
        }
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
