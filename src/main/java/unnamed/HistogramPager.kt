package unnamed

import java.time.Instant

/**
 * Paginated read over [RecordSource].
 *
 * Each call is one page (`readPage`); the caller threads [SliceToken] to continue.
 */
class HistogramPager(
    val source: RecordSource,
    val apiLevel: Int,
    val useSampling: Boolean,
) {
    val histogramHelper = RecordReader(source, apiLevel)

    // Sampled reads are only used from API level 36 on.
    val modernApi = useSampling && apiLevel >= 36

    companion object {
        /** The widest window the first bucket plan of a read looks at. */
        const val maxBucketMs = 86_400_000L
    }

    /** [readPage] under the name HealthReadRepository calls it by. */
    suspend fun read(start: Instant, end: Instant, pageSize: Int, token: SliceToken?) = readPage(start, end, pageSize, token)

    /**
     * Build the histogram bucket plan starting at [start]. If the planner finds nothing, the cursor moves to the
     * next record's time and it tries again; after two tries, or when the next record is close, a single
     * fallback bucket is returned so the loop still progresses. Returns null when there are no more records.
     */
    suspend fun collectBuckets(
        start: Long, end: Long, bucketMs: Long, maxRecords: Int,
    ): BucketResult? {
        var cursor = start
        var attempts = 0
        // At most two empty plans are tolerated; after that the single fallback bucket below is
        // returned, so the loop always ends.
        while (attempts < 2) {
            val plan = ProfileInstallerImpl.splitIntoChunks(cursor, end, bucketMs, maxRecords, source::readAggregates)
            if (plan != null) {
                return BucketResult(cursor, plan)
            }

            val recordTs = source.nextRecordTime(cursor, end)
            if (recordTs == null) return null
            val nextCursor = recordTs

            // The fallback bucket is at least 1000 ms wide: bucketMs 200 from cursor 0 gives an
            // end of 1000, capped at end. A record before that end gets a zero-count bucket so the
            // cursor still advances.
            val fallbackEnd = minOf(end, cursor + if (bucketMs < 1000L) 1000L else bucketMs)
            if (recordTs < fallbackEnd) {
                return BucketResult(
                    cursor,
                    PageSlice(listOf(fallbackEnd), listOf(0L), bucketMs),
                )
            }
            cursor = nextCursor
            attempts++
        }
        val fallbackEnd = minOf(end, cursor + if (bucketMs >= 1000L) bucketMs else 1000L)
        return BucketResult(
            cursor,
            PageSlice(listOf(fallbackEnd), listOf(0L), bucketMs),
        )
    }

    /** Read one page. Without a server page token in [token] the bucket plan is used (and built first if empty). */
    suspend fun readPage(start: Instant, end: Instant, pageSize: Int, token: SliceToken?): HeartRatePage {
        val rangeStart = start.toEpochMilli()
        val rangeEnd = end.toEpochMilli()
        val pageToken = token?.pageToken

        var sliceStart: Long
        var sliceEnd: Long
        var spanMs: Long
        var plans: List<Long>
        var recordLimit: Int
        var expectedCount: Long? = null

        // Tokens built with a server page token always carry sliceEnd and recordLimit, so the !!
        // here relies on that pairing.
        if (token != null && pageToken != null) {
            // Continue paging through the current slice.
            sliceStart = token.sliceStart
            sliceEnd = token.sliceEnd!!
            recordLimit = token.recordLimit!!
            spanMs = token.spanMs
            plans = token.plans
        } else {
            sliceStart = token?.sliceStart ?: rangeStart
            if (sliceStart >= rangeEnd) {
                throw IllegalArgumentException("Page token ${token?.serialize()} is past the end of the read")
            }
            spanMs = token?.spanMs ?: 0L
            plans = token?.plans ?: emptyList()

            if (plans.isEmpty()) {
                val remaining = rangeEnd - sliceStart
                val bucketMs =
                    if (token == null) minOf(remaining, maxBucketMs)
                    else spanMs * 8
                val buckets = collectBuckets(sliceStart, rangeEnd, bucketMs, pageSize)
                if (buckets == null) {
                    // No bucket plan: only the helper's records are returned, without a next token.
                    if (token != null) return HeartRatePage(emptyList(), null)
                    if (modernApi) {
                        if (bucketMs >= rangeEnd - rangeStart) return HeartRatePage(emptyList(), null)
                        val total = source.countRecords(rangeStart, rangeEnd)
                        return HeartRatePage(histogramHelper.read(rangeStart, pageSize, total, rangeEnd), null)
                    }
                    return HeartRatePage(histogramHelper.read(rangeStart, pageSize, null, rangeEnd), null)
                }
                sliceStart = buckets.start
                plans = buckets.slice.bucketEnds
                spanMs = buckets.slice.spanMs
                // Set only when the plan is built in this call, which is always the case when
                // token is null; the !! on expectedCount below depends on that.
                expectedCount = buckets.slice.bucketCounts.first()
            }

            // The first planned bucket end closes this slice; the rest stay for later pages.
            sliceEnd = plans.first()
            plans = plans.drop(1)
            // Each new slice restarts at a record limit of 5000.
            recordLimit = 5000
        }

        val result = HealthChannelHandler.invokeWithRetry(
            source, sliceStart, sliceEnd, recordLimit, pageToken, pageSize, apiLevel,
        )
        val batch = result.batch
        // Slices are half-open, [sliceStart, sliceEnd), so a record on a boundary lands in exactly
        // one slice.
        val records = batch.items.filter {
            val t = it.startTime.toEpochMilli()
            t >= sliceStart && t < sliceEnd
        }

        val extra = if (token != null) {
            emptyList()
        } else if (!modernApi || sliceStart != rangeStart || sliceEnd < rangeEnd || batch.nextPageToken != null) {
            histogramHelper.read(rangeStart, pageSize, null, rangeEnd)
        } else {
            val remainingCount = expectedCount!! - countInRange(records, rangeStart, sliceEnd)
            histogramHelper.read(rangeStart, pageSize, remainingCount, sliceEnd)
        }

        val next: SliceToken? = if (batch.nextPageToken != null) {
            val widest = batch.items.maxOfOrNull { it.samples.size } ?: 0
            val previousLimit = result.recordLimit
            // The limit can only grow: with previousLimit 10, pageSize 1000 and widest 2 it
            // becomes min(40, 500) = 40. Below API level 34 it stays unchanged.
            val scaledLimit =
                if (apiLevel < 34) previousLimit
                else minOf(previousLimit * 4L, minOf(pageSize.toLong() / maxOf(1, widest), 5000L))
                    .toInt().coerceAtLeast(1)
            SliceToken(
                sliceStart,
                spanMs,
                sliceEnd,
                maxOf(previousLimit, scaledLimit),
                batch.nextPageToken,
                plans,
                useSampling,
            )
        } else if (sliceEnd >= rangeEnd) {
            null
        } else if (records.isNotEmpty() && countInRange(records, sliceEnd, Long.MAX_VALUE) <= pageSize / 2) {
            SliceToken(sliceEnd, spanMs, null, null, null, plans, useSampling)
        } else {
            val nextStart = source.nextRecordTime(sliceEnd, rangeEnd)
            if (nextStart == null) {
                null
            } else {
                // Planned ends at or before the jumped-to start are dropped so no empty slice is
                // read.
                SliceToken(nextStart, spanMs, null, null, null, plans.filter { it > nextStart }, useSampling)
            }
        }

        return HeartRatePage(records + extra, next)
    }
}
