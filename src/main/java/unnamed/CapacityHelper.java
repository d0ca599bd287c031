/*
 * Builds insertion-ordered maps from ResultPair arrays, presizing each LinkedHashMap with Kotlin's
 * mapCapacity so the pairs fit without a resize.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

final class CapacityHelper {
    private CapacityHelper() {
    }

    /** A map of the pairs in their order. */
    static Map mapOf(ResultPair... pairs) {
        return linkedMapOf(pairs);
    }

    static LinkedHashMap linkedMapOf(ResultPair... pairs) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(pairs.length));
        for (ResultPair pair : pairs) {
            // If two pairs share a first, the later value wins and the entry keeps its first
            // position.
            map.put(pair.first, pair.second);
        }
        return map;
    }

    static int mapCapacity(int expectedSize) {
        return kotlin.collections.MapsKt.mapCapacity(expectedSize);
    }
}
