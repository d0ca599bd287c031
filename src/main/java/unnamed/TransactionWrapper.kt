/*
 * Wraps a flow so completionAction runs after collection: with the collector and null on success,
 * or a ThrowingCollector and the failure, which is then rethrown.
 */
package unnamed

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransactionWrapper(
    val delegate: Flow<Any?>,
    val completionAction: ScopeShutdown
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        try {
            // Exceptions thrown by the collector while handling emitted values are caught here
            // too.
            delegate.collect(collector)
        } catch (upstreamFailure: Throwable) {
            completionAction(ThrowingCollector(upstreamFailure), upstreamFailure)
            throw upstreamFailure
        }
        val scoped = collector
        try {
            completionAction(scoped, null)
        } catch (th: Throwable) {
            throw th
        }
    }
}
