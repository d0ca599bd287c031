/*
 * Range checks on doubles: a value outside the bound makes ExceptionThrower.fail get a message
 * naming the value.
 */
package unnamed;

/** Value checks that throw IllegalArgumentException naming the value. */
final class Preconditions {
    private Preconditions() {
    }

    static void requireNonNegative(double value, String name) {
        // NaN is not below zero, so it passes.
        if (value < 0.0d) {
            ExceptionThrower.fail(name + " must not be negative");
        }
    }

    static void requireNotMore(double value, double max, String name) {
        if (value > max) {
            ExceptionThrower.fail(name + " must not be more than " + max + ", currently " + value + ".");
        }
    }
}
