/*
 * Coroutine continuation for AsyncApiHandler.execute: when resumed it stores the result, sets a
 * flag bit in label and calls execute again, passing itself as the continuation.
 */
package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class AsyncApiExecuteContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final AsyncApiHandler owner;

    public AsyncApiExecuteContinuation(AsyncApiHandler handler, ContinuationImpl continuation) {
        super(continuation);
        this.owner = handler;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
