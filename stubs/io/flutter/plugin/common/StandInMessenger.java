// Stand-in for the Flutter engine's messenger (io.flutter.embedding.engine.dart.DartMessenger's
// role); not a Flutter class. It routes channel names to the handlers that MethodChannel and
// BasicMessageChannel set on it, and lets a caller do the Dart side's part synchronously:
//   Object reply = messenger.send("channel", message);               // a BasicMessageChannel message
//   Object reply = messenger.invokeMethod("channel", "method", args); // a MethodChannel call
// A reply is the object the handler answered with. For a method call: the success value, a
// FlutterException for an error, or NOT_IMPLEMENTED. A channel without a handler answers
// NOT_IMPLEMENTED (Dart would get a MissingPluginException). A handler that has not replied when it
// returns (and within replyWaitMillis after, for handlers that reply from another thread) gives
// NO_REPLY; a later reply is dropped.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class StandInMessenger implements BinaryMessenger {
    public static final Object NO_REPLY = marker("no reply");
    public static final Object NOT_IMPLEMENTED = marker("not implemented");

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final long replyWaitMillis;

    /** A messenger that does not wait for replies given after the handler returns. */
    public StandInMessenger() {
        this(0);
    }

    public StandInMessenger(long replyWaitMillis) {
        this.replyWaitMillis = replyWaitMillis;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        Object reply = send(channel, message);
        if (callback != null && reply != NO_REPLY) {
            callback.reply(reply);
        }
    }

    /** Sends message on channel and returns the reply, NO_REPLY or NOT_IMPLEMENTED. */
    public Object send(String channel, Object message) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            return NOT_IMPLEMENTED;
        }
        AtomicReference<Object> reply = new AtomicReference<>();
        CountDownLatch replied = new CountDownLatch(1);
        handler.onMessage(message, value -> {
            if (replied.getCount() > 0) {
                reply.set(value);
                replied.countDown();
            }
        });
        try {
            if (replied.await(replyWaitMillis, TimeUnit.MILLISECONDS)) {
                return reply.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return NO_REPLY;
    }

    /** Sends new MethodCall(method, arguments) on channel, as Dart's MethodChannel.invokeMethod does. */
    public Object invokeMethod(String channel, String method, Object arguments) {
        return send(channel, new MethodCall(method, arguments));
    }

    private static Object marker(String name) {
        return new Object() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
