/*
 * State holder with an insertion-ordered map of entries, empty when created.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class StateMap extends StateHolder {
    public final LinkedHashMap entries;

    public StateMap() {
        super();
        this.entries = new LinkedHashMap<>();
    }
}
