/*
 * Coroutine continuation for the registrar's suspending getStringList. It holds the resume state,
 * and resuming re-enters getStringList with itself so that the call continues where it left off.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StringListContinuation extends ContinuationImpl {
    public Object local;
    public Object value;
    public int label;
    public final SharedPreferencesAsyncApiRegistrar registrar;

    public StringListContinuation(SharedPreferencesAsyncApiRegistrar registrar, Continuation continuation) {
        super(continuation);
        this.registrar = registrar;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        // Setting the sign bit marks the label so the re-entered call treats this continuation as
        // resumed instead of new.
        this.label |= Integer.MIN_VALUE;
        return this.registrar.getStringList(null, null, this);
    }
}
