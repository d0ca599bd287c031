package unnamed;

import java.util.Objects;

final class Checks {
    private Checks() {
    }

    static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    static void throwUninitialized(String propertyName) {
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
