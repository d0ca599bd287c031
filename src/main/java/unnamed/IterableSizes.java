package unnamed;

import java.util.Collection;

final class IterableSizes {
    private IterableSizes() {
    }

    /** The size of a collection, else 10: a starting capacity. */
    static int sizeOf(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }

    static int sizeOrDefault(Iterable items) {
        return sizeOf(items);
    }
}
