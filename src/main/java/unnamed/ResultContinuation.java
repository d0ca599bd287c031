package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Stores the resumed result and sets the resumed flag, then re-enters the owner's readRecord to
 * continue.
 */
public final class ResultContinuation extends ContinuationImpl {
    public final PlatformHealthService owner;
    public Object result;
    public int state;

    public ResultContinuation(PlatformHealthService owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Mark this continuation as resumed before re-entering the dispatcher
        this.state |= 0x80000000;
        return this.owner.readRecord(null, null, this);
    }
}
