package unnamed;

import java.util.Collections;
import java.util.Set;
import kotlin.ResultKt;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.internal.ThreadContextKt;

/** Set and coroutine thread-context helpers, on the standard library and kotlinx.coroutines. */
class SetFactory {
    static final Object NO_THREAD_ELEMENTS = ThreadContextKt.NO_THREAD_ELEMENTS;

    /** Installs the context's thread elements and returns the state they replaced. */
    static Object updateThreadContext(CoroutineContext context, Object countOrElement) {
        return ThreadContextKt.updateThreadContext(context, countOrElement);
    }

    static void restoreThreadContext(CoroutineContext context, Object oldState) {
        ThreadContextKt.restoreThreadContext(context, oldState);
    }

    /** A coroutine's completion state as a Result: a failure for an exceptional completion. */
    static Object toResult(Object state) {
        return state instanceof CompletedExceptionally ? ResultKt.createFailure(((CompletedExceptionally) state).cause) : state;
    }

    static Set singletonSet(Object element) {
        return Collections.singleton(element);
    }
}
