/*
 * Kotlin function reference to the semaphore's createSegment, exposed as a two-argument function
 * that builds the segment following a given one.
 */
package unnamed;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlinx.coroutines.sync.SemaphoreKt;

public final class SegmentFactory extends FunctionReferenceImpl implements Function2 {
    /**
     * Single shared instance; arity 2 and the signature string describe the referenced function.
     */
    public static final SegmentFactory INSTANCE = new SegmentFactory(2, SemaphoreKt.class, "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

    @Override
    public final Object invoke(Object id, Object previous) {
        // The id arrives boxed and is unboxed through Number, and the previous segment is passed
        // straight to the new segment along with 0.
        long longValue = ((Number) id).longValue();
        SemaphoreSegment segment = (SemaphoreSegment) previous;
        return new SemaphoreSegment(longValue, segment, 0);
    }

    public SegmentFactory(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
