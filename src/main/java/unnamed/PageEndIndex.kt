package unnamed

/**
 * Null when all [sizes] together fit in [budget]; else how many leading items fit (at least one,
 * so a page always makes progress).
 */
fun pageEndIndex(sizes: List<Int>, budget: Int): Int? {
    var total = 0L
    for ((index, size) in sizes.withIndex()) {
        total += size
        if (total > budget) {
            return maxOf(1, index)
        }
    }
    return null
}
