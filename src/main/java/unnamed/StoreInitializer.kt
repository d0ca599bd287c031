package unnamed

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** DataStore's InitializerApi: updates the data while the store initializes, before anyone reads it. */
class StoreInitializer(
    private val lock: Mutex,
    private val completed: CompletionFlag,
    private val state: CollectorState,
    val store: StateStore
) {
    /** Runs [transform] on the current data under the lock, keeps a changed result, and returns the data. */
    suspend fun produce(transform: suspend (Any?) -> Any?): Any? = lock.withLock {
        check(!completed.value) { "InitializerApi.updateData should not be called after initialization is complete." }
        val newData = transform(state.value)
        if (newData != state.value) {
            state.value = newData
        }
        state.value
    }
}
