/*
 * Flow collector steps that either gate a value on a suspend predicate or pull one key out of a
 * preferences snapshot before passing it on to the next collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ConditionalStep<in T>(
    private val action: suspend (T) -> Boolean,
    private val next: FlowCollector<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A false predicate stops the chain with ConditionalStepException carrying this step, so
        // next never receives the value.
        if (!action(value)) {
            throw ConditionalStepException(this)
        }
        next.emit(value)
    }
}

// Emits the value stored under the key in each incoming snapshot.
class KeyedValueStep<T>(
    private val next: FlowCollector<T?>,
    private val key: PreferenceKey<T>,
) : FlowCollector<PreferencesSnapshot> {
    override suspend fun emit(value: PreferencesSnapshot) {
        // A key missing from the snapshot is passed on as null.
        next.emit(value[key])
    }
}
