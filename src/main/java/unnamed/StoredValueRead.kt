package unnamed

import androidx.datastore.core.DataStore
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow

/**
 * Reads the value stored under [key]: mode 0 as a Boolean, 1 as a Long, 2 as a String (null when
 * the value has another type), 3 decoded by its prefix with [store]'s list codec.
 */
class StoredValueRead(
    private val dataStore: DataStore<PreferencesSnapshot>,
    private val key: PreferenceKey<Any>,
    private val mode: Int,
    private val store: AsyncPreferencesStore? = null,
) : suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? {
        val value = flow<Any?> { dataStore.data.collect(KeyedValueStep(this, key)) }.firstOrNull()
        return when (mode) {
            0 -> value as? Boolean
            1 -> value as? Long
            2 -> value as? String
            else -> transformPref(value, store!!.listCodec)
        }
    }
}
