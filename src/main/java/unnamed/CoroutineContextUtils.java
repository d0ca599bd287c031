package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlinx.coroutines.DispatchedCoroutine;

final class CoroutineContextUtils {
    private CoroutineContextUtils() {
    }

    /**
     * Finds the UndispatchedCoroutine that completes this continuation, walking up its caller frames
     * until a DispatchedCoroutine, and saves the context and old thread state in it. Null if none.
     */
    static UndispatchedCoroutine updateUndispatchedCompletion(Continuation continuation, CoroutineContext context, Object oldValue) {
        if (!(continuation instanceof CoroutineStackFrame) || context.get(UndispatchedMarker.INSTANCE) == null) {
            return null;
        }
        CoroutineStackFrame frame = (CoroutineStackFrame) continuation;
        while (!(frame instanceof DispatchedCoroutine)) {
            frame = frame.getCallerFrame();
            if (frame == null) {
                return null;
            }
            if (frame instanceof UndispatchedCoroutine) {
                ((UndispatchedCoroutine) frame).saveThreadContext(context, oldValue);
                return (UndispatchedCoroutine) frame;
            }
        }
        return null;
    }
}
