/*
 * A scope coroutine carrying UndispatchedMarker that keeps, per thread, a context and the prior
 * thread state to restore. The constructor saves that state when the caller is not run by a
 * CoroutineDispatcher. afterResume restores and drops it, then resumes the caller with the
 * caller's context installed. It restores that context afterwards unless an undispatched
 * completion holds the state.
 */
package unnamed;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.ScopeCoroutine;

/**
 * Coroutine that saves the thread context it replaced and restores it after resuming.
 */
public final class UndispatchedCoroutine extends ScopeCoroutine {
    /**
     * Set on the first save and never cleared, so clearThreadContext can tell a slot that was
     * never filled from one already emptied.
     */
    private volatile boolean threadLocalIsSet;
    public final ThreadLocal threadLocalContext = new ThreadLocal<>();

    public UndispatchedCoroutine(CoroutineContext context, Continuation uCont) {
        // Add the undispatched marker unless the context already carries it
        super(context.get(UndispatchedMarker.INSTANCE) == null ? context.plus(UndispatchedMarker.INSTANCE) : context, uCont);
        // The context is installed and at once restored only to capture the prior thread state,
        // which is saved for afterResume to restore.
        if (!(uCont.getContext().get(ContinuationInterceptor.Key) instanceof CoroutineDispatcher)) {
            Object previous = SetFactory.updateThreadContext(context, null);
            SetFactory.restoreThreadContext(context, previous);
            saveThreadContext(context, previous);
        }
    }

    /**
     * Clears the saved state; returns `false` if a state had been saved and was already taken.
     */
    public final boolean clearThreadContext() {
        boolean value = threadLocalIsSet && threadLocalContext.get() == null;
        threadLocalContext.remove();
        return !value;
    }

    /**
     * Saves the context and its previous thread state for restoring after resume.
     */
    public final void saveThreadContext(CoroutineContext context, Object oldValue) {
        this.threadLocalIsSet = true;
        this.threadLocalContext.set(new Pair(context, oldValue));
    }

    @Override
    public final void afterResume(Object result) {
        if (this.threadLocalIsSet) {
            Pair state = (Pair) this.threadLocalContext.get();
            if (state != null) {
                SetFactory.restoreThreadContext((CoroutineContext) state.getFirst(), state.getSecond());
            }

            // Removing the entry after restoring keeps a later resume on this thread from
            // restoring the same state again.
            this.threadLocalContext.remove();
        }

        Object resultToApply = SetFactory.toResult(result);
        Continuation callerCont = this.uCont;
        CoroutineContext context = callerCont.getContext();
        Object oldValue = SetFactory.updateThreadContext(context, null);
        UndispatchedCoroutine undispatchedCompletion = oldValue != SetFactory.NO_THREAD_ELEMENTS ? CoroutineContextUtils.updateUndispatchedCompletion(callerCont, context, oldValue) : null;

        try {
            callerCont.resumeWith(resultToApply);
            Unit unit = Unit.INSTANCE;
        } finally {
            // With an undispatched completion present, its clearThreadContext result decides
            // whether this restore runs; without one the restore always happens.
            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                SetFactory.restoreThreadContext(context, oldValue);
            }

        }

    }
}
