package unnamed

import io.flutter.plugin.common.MethodCall
import java.nio.ByteBuffer

/** Flutter's JSON method codec, as HealthChannelHandler implements it: method calls and envelopes to and from UTF-8 JSON bytes. */
interface ReplyCodec {
    fun encodeMethodCall(call: MethodCall): ByteBuffer?

    fun decodeMethodCall(buffer: ByteBuffer?): MethodCall

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer?

    fun encodeErrorEnvelope(code: String, message: String): ByteBuffer?

    fun encodeEventEnvelope(topic: String, eventName: String, payload: Any?): ByteBuffer?

    fun decodeEnvelope(buffer: ByteBuffer?): Any?
}
