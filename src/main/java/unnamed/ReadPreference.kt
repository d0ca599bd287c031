package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * valueType picks the action: 0 and 2 select StoredValueRead modes 0 and 1, 1 reads the value
 * decoded by its prefix, and any other value falls back to mode 2.
 */
internal suspend fun readPreference(
    recordType: String,
    sync: AsyncPreferencesStore,
    valueType: Int,
): Any? {
    val filter = PreferenceKey<Any>(recordType)
    val dataStore = PreferencesStoreProvider.get(sync.context)
    return withContext(Dispatchers.IO,
        when (valueType) {
            0 -> StoredValueRead(dataStore, filter, 0)
            1 -> StoredValueRead(dataStore, filter, 3, sync)
            2 -> StoredValueRead(dataStore, filter, 1)
            else -> StoredValueRead(dataStore, filter, 2)
        }
    )
}
