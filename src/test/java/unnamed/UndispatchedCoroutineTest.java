package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlinx.coroutines.ThreadContextElementKt;
import org.junit.Test;

public class UndispatchedCoroutineTest {
    /** A thread local that records every value set on it. */
    private final List<Object> sets = new ArrayList<>();
    private final ThreadLocal<String> local = new ThreadLocal<String>() {
        @Override
        public void set(String value) {
            sets.add(value);
            super.set(value);
        }
    };
    private final CoroutineContext element = ThreadContextElementKt.asContextElement(local, "inner");
    private final List<Object> seen = new ArrayList<>();

    /** A caller's continuation: records each result and the thread local it sees, then passes the result on. */
    private class Caller implements Continuation<Object>, CoroutineStackFrame {
        final CoroutineContext context;
        final Continuation<Object> next;

        Caller(CoroutineContext context, Continuation<Object> next) {
            this.context = context;
            this.next = next;
        }

        public CoroutineContext getContext() {
            return context;
        }

        public void resumeWith(Object result) {
            seen.add(result);
            seen.add(local.get());
            if (next != null) next.resumeWith(result);
        }

        public CoroutineStackFrame getCallerFrame() {
            return next instanceof CoroutineStackFrame ? (CoroutineStackFrame) next : null;
        }

        public StackTraceElement getStackTraceElement() {
            return null;
        }
    }

    @Test
    public void resumesCallerWithValueOrFailureInItsThreadState() {
        Caller caller = new Caller(EmptyCoroutineContext.INSTANCE, null);
        local.set("outer");
        UndispatchedCoroutine coroutine = new UndispatchedCoroutine(element, caller);
        assertEquals("outer", local.get());
        local.set("inner"); // the undispatched block runs with the element installed
        coroutine.resumeWith("hello");
        assertEquals(Arrays.asList("hello", "outer"), seen);
        assertFalse(coroutine.clearThreadContext()); // the saved state was taken

        seen.clear();
        IllegalStateException boom = new IllegalStateException("boom");
        new UndispatchedCoroutine(element, caller).resumeWith(ResultKt.createFailure(boom));
        assertSame(boom, assertThrows(IllegalStateException.class, () -> ResultKt.throwOnFailure(seen.get(0))));
    }

    @Test
    public void savedStateOfAnEnclosingCoroutineIsRestoredOnce() {
        local.set("outer");
        UndispatchedCoroutine outer = new UndispatchedCoroutine(element, new Caller(EmptyCoroutineContext.INSTANCE, null));
        // A frame inside `outer`, in its context (marker and element), that completes `outer`.
        UndispatchedCoroutine inner = new UndispatchedCoroutine(element, new Caller(outer.getContext(), outer));
        sets.clear();
        inner.resumeWith("v");
        // The frame runs with the element installed; the outer caller sees the state restored.
        assertEquals(Arrays.asList("v", "inner", "v", "outer"), seen);
        // inner restores its own saved state, installs the frame's context, then `outer` restores
        // the state saved in it; inner's finally does not restore it a second time.
        assertEquals(Arrays.asList("outer", "inner", "outer"), sets);
    }
}
