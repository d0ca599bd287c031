package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

/** A scope that ScopeShutdown closes once, running the close in [context]. */
class ClosableScope(val context: CoroutineContext) {
    val closed = AtomicBoolean(false)
}

/** The block that ScopeShutdown runs in a scope's context; kind 1 marks the scope closed. */
class MarkScopeClosed(private val scope: ClosableScope, extra: Any?, kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        scope.closed.set(true)
        return Unit
    }
}
