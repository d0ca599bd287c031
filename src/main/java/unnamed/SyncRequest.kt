package unnamed

/** Starts a stored string that holds a list: Base64 of "This is the prefix for a list.". */
const val LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"

/** Starts a stored string that holds a double: Base64 of "This is the prefix for Double.". */
const val DOUBLE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu"

/**
 * A stored value as the Dart side reads it: a list encoded on the platform (LIST_PREFIX) is decoded
 * with [codec], a JSON-encoded list (LIST_PREFIX + "!") stays text, a DOUBLE_PREFIX string becomes a
 * Double; other values are returned as they are.
 */
fun transformPref(value: Any?, codec: HealthChannelHandler): Any? {
    if (value is String) {
        if (value.startsWith(LIST_PREFIX)) {
            return if (value.startsWith("$LIST_PREFIX!")) value else codec.deserializeFromBase64(value.substring(LIST_PREFIX.length))
        }
        if (value.startsWith(DOUBLE_PREFIX)) {
            return value.substring(DOUBLE_PREFIX.length).toDouble()
        }
    }
    return value
}
