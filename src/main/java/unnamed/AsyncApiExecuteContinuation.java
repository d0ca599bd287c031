package unnamed;

/**
 * Continuation that holds state while owner.execute is suspended.
 */
public final class AsyncApiExecuteContinuation extends Continuation2 {
    public Object result;
    public int label;
    public final AsyncApiHandler owner;

    public AsyncApiExecuteContinuation(AsyncApiHandler handler, Continuation2 continuation) {
        super(continuation);
        this.owner = handler;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit of label marks a resumption before re-entering execute.
        this.label |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
