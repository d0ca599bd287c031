package unnamed

/**
 * A plan of slices over a time window: up to 16 increasing slice ends, the number of samples in
 * each slice, and the time span that holds about the wanted number of samples.
 */
class ChunkPlan(val boundaries: List<Long>, val counts: List<Long>, val spanMs: Long) {
    /** The names HistogramPager gives [boundaries] and [counts]. */
    val bucketEnds get() = boundaries
    val bucketCounts get() = counts
}

/** A plan under the name HistogramPager builds its fallback plans by. */
fun PageSlice(boundaries: List<Long>, counts: List<Long>, spanMs: Long) = ChunkPlan(boundaries, counts, spanMs)
