package unnamed

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/** Whether a snapshot may still change; set once the snapshot is handed to the store. */
class FrozenState(initial: Boolean) {
    val state = AtomicBoolean(initial)
}

/** The preferences a store holds, by key (DataStore's MutablePreferences role); equal when their entries are. */
class PreferencesSnapshot(private val map: MutableMap<PreferenceKey<*>, Any>, startFrozen: Boolean) {
    val frozen = FrozenState(startFrozen)

    constructor(startFrozen: Boolean) : this(LinkedHashMap(), startFrozen)

    fun ensureWritable() {
        check(!frozen.state.get()) { "Do mutate preferences once returned to DataStore." }
    }

    /** Stores value under key; null removes the key, and a set is kept as an unmodifiable copy. */
    fun <T> put(key: PreferenceKey<T>, value: T) {
        ensureWritable()
        when (value) {
            null -> remove(key)
            is Set<*> -> map[key] = Collections.unmodifiableSet(value.toSet())
            else -> map[key] = value
        }
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: PreferenceKey<T>): T? = map[key] as T?

    fun remove(key: PreferenceKey<*>) {
        ensureWritable()
        map.remove(key)
    }

    fun clear() {
        ensureWritable()
        map.clear()
    }

    fun asMap(): Map<PreferenceKey<*>, Any> = Collections.unmodifiableMap(map)

    /** Byte array values compare by content, as the store reads them back as new arrays. */
    override fun equals(other: Any?): Boolean =
        other is PreferencesSnapshot && map.size == other.map.size && map.all { (key, value) ->
            val otherValue = other.map[key]
            if (value is ByteArray) otherValue is ByteArray && value.contentEquals(otherValue) else value == otherValue
        }

    override fun hashCode(): Int =
        map.entries.sumOf { (key, value) -> key.hashCode() xor (if (value is ByteArray) value.contentHashCode() else value.hashCode()) }

    override fun toString(): String = map.toString()
}
