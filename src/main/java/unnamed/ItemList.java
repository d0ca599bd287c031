/*
 * Holds a list that must not be null; the constructor throws otherwise.
 */
package unnamed;

import java.util.List;

public final class ItemList {
    public final List items;

    public ItemList(List items) {
        items.getClass();
        this.items = items;
    }
}
