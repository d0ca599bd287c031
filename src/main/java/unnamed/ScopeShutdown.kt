/*
 * Builds a suspending two-argument shutdown action whose behaviour is fixed by the constructor
 * used. Built with a Closeable, it closes that handler and returns Unit. Built without arguments,
 * it closes the ClosableScope passed as its first argument inside that scope's context.
 */
package unnamed

import java.io.Closeable
import kotlinx.coroutines.withContext

class ScopeShutdown : suspend (Any?, Any?) -> Any? {
    private var input: Any? = null

    constructor(handler: Closeable) {
        this.input = handler
        this.kind = 0
    }

    constructor() {
        this.kind = 1
    }

    private val kind: Int

    override suspend fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> {
                val handler = input as Closeable
                handler.close()
                Unit
            }
            else -> {
                val scope = p1 as ClosableScope
                // The closed flag is read before switching context, so a second shutdown of the
                // same scope is rejected through illegalState instead of running MarkScopeClosed
                // again.
                if (scope.closed.get()) {
                    ExceptionThrower.illegalState("This scope has already been closed.")
                    null
                } else withContext(scope.context, MarkScopeClosed(scope, null, 1))
            }
        }
    }
}
