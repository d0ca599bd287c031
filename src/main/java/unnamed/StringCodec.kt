package unnamed

import java.nio.ByteBuffer

/** Strings to and from UTF-8 bytes, as Flutter's StringCodec does; null stays null. */
object StringCodec {
    fun encodeString(text: String): ByteBuffer {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val buffer = ByteBuffer.allocateDirect(bytes.size)
        buffer.put(bytes)
        buffer.flip()
        return buffer
    }

    fun decodeString(buffer: ByteBuffer?): String? {
        if (buffer == null) {
            return null
        }
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        return String(bytes, Charsets.UTF_8)
    }
}
