package unnamed

import io.flutter.plugin.common.BinaryMessenger.BinaryReply
import java.nio.ByteBuffer

/** A handler of raw channel messages and their acknowledgements. */
interface StreamHandler {
    fun onMessage(buffer: ByteBuffer?, reply: BinaryReply?)

    fun onReplyAck(messageId: Int, acknowledged: Any?)

    fun reset()
}
