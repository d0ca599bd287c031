package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * clientProvider picks the action: 0 and 2 select StoredValueRead modes 0 and 1, 1 reads the value
 * decoded by its prefix, and any other value falls back to mode 2.
 */
internal suspend fun readRecordsCoroutine(
    recordType: String,
    sync: AsyncPreferencesStore,
    clientProvider: Int,
): Any? {
    val filter = PreferenceKey<Any>(recordType)
    val dao = PreferencesStoreProvider.get(sync.context)
    return withContext(Dispatchers.IO,
        when (clientProvider) {
            0 -> StoredValueRead(dao, filter, 0)
            1 -> StoredValueRead(dao, filter, 3, sync)
            2 -> StoredValueRead(dao, filter, 1)
            else -> StoredValueRead(dao, filter, 2)
        }
    )
}
