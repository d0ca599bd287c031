/*
 * Holds one shared immutable empty list; the class has no instances.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

final class ListConstants {
    private ListConstants() {
    }

    /** The shared empty list. */
    static final List EMPTY = Collections.emptyList();
}
