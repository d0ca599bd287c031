/*
 * Supplies one of two values from a DataHub: kind 0 yields the hub's source, and every other kind
 * yields its dataOperations, throwing an uninitialized-property exception if that has not been
 * set.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class ProviderSource implements Provider {
    public final int kind;
    public final DataHub hub;

    public ProviderSource(DataHub hub, int kind) {
        this.kind = kind;
        this.hub = hub;
    }

    @Override
    public final Object provide() {
        switch (this.kind) {
            case 0:
                return this.hub.source;
            default:
                DataOperations dataOperations = this.hub.dataOperations;
                if (dataOperations != null) return dataOperations;
                Intrinsics.throwUninitializedPropertyAccessException("dataOperations");
                throw null;
        }
    }
}
