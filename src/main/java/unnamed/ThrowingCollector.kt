package unnamed

import kotlinx.coroutines.flow.FlowCollector

/** A collector that throws [error] on any value, handed to completion handlers after a failure. */
class ThrowingCollector(val error: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        throw error
    }
}
