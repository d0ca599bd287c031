/*
 * Continuation for the suspending setDeprecatedStringList of SharedPreferencesAsyncApiRegistrar.
 * When resumed, it stores the result and sets the top bit of label. It then calls that method
 * again with null for both value arguments and with itself as the continuation.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SetDeprecatedStringListContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final SharedPreferencesAsyncApiRegistrar registrar;

    public SetDeprecatedStringListContinuation(SharedPreferencesAsyncApiRegistrar registrar, Continuation continuation) {
        super(continuation);
        this.registrar = registrar;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.registrar.setDeprecatedStringList(null, null, this);
    }
}
