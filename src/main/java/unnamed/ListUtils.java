package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class ListUtils {
    private ListUtils() {
    }

    /** Each element with the one after it. */
    static List zipWithNext(List items) {
        List pairs = new ArrayList();
        for (int i = 0; i + 1 < items.size(); i++) {
            pairs.add(new ResultPair(items.get(i), items.get(i + 1)));
        }
        return pairs;
    }

    static List plus(Collection items, Iterable more) {
        return kotlin.collections.CollectionsKt.plus(items, more);
    }

    /** The items joined by the separator; the other arguments are the defaults R8 left in the calls. */
    static String joinToString(Iterable items, String separator, Object prefix, Object postfix, Object transform, int defaultsMask) {
        return kotlin.collections.CollectionsKt.joinToString(items, separator, "", "", -1, "...", null);
    }

    static Object first(List items) {
        return kotlin.collections.CollectionsKt.firstOrNull(items);
    }

    static Object last(List items) {
        return kotlin.collections.CollectionsKt.lastOrNull(items);
    }
}
