package unnamed;

import java.util.Objects;

final class Checks {
    private Checks() {
    }

    static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Samples of the records in [from, to). */
    static long samplesInRange(java.util.List<androidx.health.connect.client.records.HeartRateRecord> records, long from, long to) {
        return HeartRatePagingKt.countInRange(records, from, to);
    }

    static void throwUninitialized(String propertyName) {
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
