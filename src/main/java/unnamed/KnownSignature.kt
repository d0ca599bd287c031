package unnamed

/** A signing certificate, equal to another by the contents of its bytes. */
open class KnownSignature(val bytes: ByteArray) {
    override fun equals(other: Any?): Boolean = other is KnownSignature && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()
}
