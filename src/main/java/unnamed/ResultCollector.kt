/*
 * Takes a snapshot of s, seeds CollectorState with it, runs each queued action once on a
 * StoreInitializer, then sets the completion flag while holding the mutex and returns the state,
 * its hash (0 if null) and the current version.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex

suspend fun collectResults(s: StateStore, q: PendingActions): StateSnapshot {
    val pauseLock = Mutex()
    val completedFlag = CompletionFlag()
    val collectorState = CollectorState()

    val provider = s.snapshot(true)
    collectorState.value = provider.state
    val chunkProducer = StoreInitializer(pauseLock, completedFlag, collectorState, s)

    q.actions?.forEach { it(chunkProducer) }
    q.actions = null

    pauseLock.lock()

    try {
        completedFlag.value = true
    } finally {
        pauseLock.unlock(null)
    }

    val result = collectorState.value
    val resultHashCode = result?.hashCode() ?: 0

    val versionSource = s.versionSource()
    val version = versionSource.current()
    return StateSnapshot(result, resultHashCode, version)
}
