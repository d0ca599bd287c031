/*
 * Parses decimal text into an exact BigDecimal; malformed text throws NumberFormatException.
 */
package unnamed;

import java.math.BigDecimal;

final class NumberParsing {
    private NumberParsing() {
    }

    static BigDecimal parseBigDecimal(String text) {
        return new BigDecimal(text);
    }
}
