/*
 * Converts each value from upstream before passing it to the wrapped collector, depending on mode:
 * mode 0 unwraps a store state, and any other mode emits the key set of a preferences snapshot.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class FlowCollectorAdapter(private val collector: FlowCollector<Any?>, private val mode: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                when (val state = value as StoreState) {
                    is ThrowableResult -> throw state.cause
                    is StateSnapshot -> collector.emit(state.state)
                    else -> {
                        // A StoreState that is neither a failure nor a snapshot stops the emission
                        // here.
                        ExceptionThrower.illegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    }
                }
            }
            else -> collector.emit((value as PreferencesSnapshot).asMap().keys)
        }
    }
}
