/*
 * Two helpers: one folds a value's hash into a running hash, the other puts a number between two
 * strings.
 */
package unnamed;

final class StringHelper {
    private StringHelper() {
    }

    static int mixHash(Object value, int hash, int multiplier) {
        // A null value throws, because hashCode is called on it.
        return (hash + value.hashCode()) * multiplier;
    }

    static String concat(int number, String prefix, String suffix) {
        return prefix + number + suffix;
    }
}
