package unnamed

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransactionWrapper(
    val delegate: Flow<Any?>,
    val errorHandler: ScopeShutdown
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        try {
            delegate.collect(collector)
        } catch (th1: Throwable) {
            errorHandler(ThrowingCollector(th1), th1)
            throw th1
        }
        val scoped = collector
        try {
            errorHandler(scoped, null)
        } catch (th: Throwable) {
            throw th
        }
    }
}
