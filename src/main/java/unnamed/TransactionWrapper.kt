package unnamed

import kotlin.coroutines.coroutineContext

class TransactionWrapper(
    val delegate: DataMapper,
    val errorHandler: ScopeShutdown
) : lm {
    override suspend fun G(collector: mm) {
        try {
            delegate.G(collector)
        } catch (th1: Throwable) {
            lz.x(hv0(th1), errorHandler, th1)
            throw th1
        }
        val scoped = rk0(collector, coroutineContext)
        // scoped.o() runs whether apply returns or throws.
        try {
            errorHandler.apply(scoped, null)
        } catch (th: Throwable) {
            scoped.o()
            throw th
        }
        scoped.o()
    }
}
