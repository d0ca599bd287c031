/*
 * Helpers that build insertion-ordered sets. plus unions a set with any iterable into a new
 * LinkedHashSet. setOf chooses the shared empty set, a singleton or a LinkedHashSet depending on
 * how many arguments it gets.
 */
package unnamed;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;

public abstract class SetsKt extends SetFactory {
    public static LinkedHashSet plus(Set set, Iterable iterable) {
        // When the iterable is a Collection, capacity covers both parts; otherwise it allows twice
        // the set's size. For example, a 3-element set plus a 2-element list gives mapCapacity(5).
        LinkedHashSet linkedHashSet = new LinkedHashSet(CapacityHelper.mapCapacity((iterable instanceof Collection ? Integer.valueOf(((Collection) iterable).size()) : null) != null ? ((Collection) iterable).size() + set.size() : set.size() * 2));
        linkedHashSet.addAll(set);
        CollectionsKt.addAll(linkedHashSet, iterable);
        return linkedHashSet;
    }

    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length == 0) {
            // Zero arguments returns the shared EmptySet. In longer arrays, duplicates collapse
            // and keep their first position.
            return EmptySet.INSTANCE;
        }
        if (length != 1) {
            LinkedHashSet linkedHashSet = new LinkedHashSet(CapacityHelper.mapCapacity(elements.length));
            int length2 = elements.length;
            for (int i = 0; i < length2; i++) {
                linkedHashSet.add(elements[i]);
            }
            return linkedHashSet;
        }
        return SetFactory.singletonSet(elements[0]);
    }
}
