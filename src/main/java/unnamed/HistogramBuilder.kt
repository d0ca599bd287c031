/*
 * Reads heart-rate records backwards from startTime, keeping those that fit and adding to a
 * running total until that total reaches endTime or the history window is used up. fetchAll works
 * in offsets counted back from startTime and gets chunk boundaries from splitIntoChunks, passing
 * histogram as its callback. For each chunk it calls readRecordsBetween with absolute times and a
 * chosen page size. readRecordsBetween pages through the throttled source and appends to buckets
 * and total, and isFinished, checked after every page and chunk, stops both loops.
 */
package unnamed

import androidx.health.connect.client.records.HeartRateRecord

class HistogramBuilder(
    private val source: RecordReader,
    val startTime: Long,
    val stepMillis: Long,
    val endTime: Long?,
    val limit: Int,
) {
    private val readRecordSource: RecordSource
    private var total: Long = 0
    val buckets = ArrayList<HeartRateRecord>()
    var cursor = startTime

    /**
     * Never true when endTime is null; otherwise endTime is compared against the running total
     * built from countInRange.
     */
    val isFinished get() = endTime != null && this.total >= endTime

    init {
        readRecordSource = ThrottledRecordSource(delegate = source.source)
    }

    // Values per step, newest first; zeros when the range reaches past startTime.
    suspend fun histogram(startTime: Long, endTime: Long, stepMillis: Long): List<Long> {
        // Ceiling division: a 10 ms span at step 3 gives (10 + 2) / 3 = 4 steps.
        val cnt = ((endTime - startTime + stepMillis - 1) / stepMillis).toInt()
        val sDiff = this.startTime - startTime

        val eDiff = cnt.toLong() * stepMillis

        // With this.startTime 1000, arguments 100 and 400 and step 100, cnt is 3, sDiff is 900 and
        // eDiff is 300, so [600, 900) is read; a negative start yields cnt zeros instead.
        if (sDiff - eDiff < 0) return List<Long>(cnt) { 0L }

        val buckets = readRecordSource.readAggregates(sDiff - eDiff, sDiff, stepMillis)
        return if (buckets.size <= 1) {
            buckets.toList()
        } else {
            val mutBuckets = buckets.toMutableList()
            mutBuckets.reverse()
            mutBuckets
        }
    }

    private suspend fun readRecordsBetween(startTime: Long, endTime: Long, pageSize: Int) {
        var currentPageSize = pageSize
        var pageToken: String? = null
        while (true) {
            val rs =
                readRecordSource.readRecords(
                    endTime = endTime,
                    startTime = startTime,
                    pageSize = currentPageSize,
                    pageToken = pageToken,
                )

            for (r in rs.records) {
                // Keeps records starting inside [startTime, endTime) whose end is not before
                // this.startTime.
                if (r.startTime.toEpochMilli() < startTime || r.startTime.toEpochMilli() >= endTime) continue

                if (!(r.endTime.toEpochMilli() >= this.startTime)) continue
                buckets.add(r)
                total += countInRange(listOf(r), this.startTime, stepMillis)
            }

            val maxSamples = rs.records.maxOfOrNull { it.samples.size } ?: 0

            // Grow the page size, bounded by the sample budget per page.
            if (this.source.pageSize >= 34) {
                // Example: size 10, limit 1000 and at most 50 samples give min(40, 20, 5000) = 20;
                // maxOf keeps an empty page from dividing by zero.
                currentPageSize = minOf(currentPageSize.toLong() * 4, minOf(limit.toLong() / maxOf(1, maxSamples), 5000L)).toInt()
                if (currentPageSize < 1) {
                    currentPageSize = 1
                }
            }
            pageToken = rs.pageToken
            if (pageToken == null || isFinished) break
        }

        this.cursor = startTime
    }

    suspend fun fetchAll() {
        // Equals min(startTime, maxHistory in ms), the offset range to walk; for example, 3000 ms
        // of history from startTime 10000 gives 3000.
        val boundaries = startTime - maxOf(startTime - HeartRateLookBack.maxHistory.toMillis(), 0L)
        var cursor = 0L
        while (cursor < boundaries) {
            if (isFinished) break
            val window = boundaries - cursor
            val chunkBoundaries =
                ProfileInstallerImpl.splitIntoChunks(
                    cursor,
                    boundaries,
                    window,
                    this.limit,
                    ::histogram,
                    0,
                )
            val chunks =
                if (chunkBoundaries != null) {
                    chunkBoundaries.boundaries zip chunkBoundaries.counts
                } else {
                    listOf(Pair(boundaries, null))
                }

            var previousChunk = cursor
            chunks.forEach { chunk ->
                val chunkStartTime = (chunk.first as Number).toLong()

                val chunkLen = chunk.second as Long?
                val pageSize =
                    if (chunkLen != null && chunkLen <= limit) {
                        5000
                    } else if (this.source.pageSize >= 34) {
                        1
                    } else {
                        minOf((limit / 3600).coerceIn(1, 5000), 20)
                    }
                // Offsets become absolute times by subtracting from startTime, so the larger
                // offset chunkStartTime gives the older bound.
                readRecordsBetween(this.startTime - chunkStartTime, this.startTime - previousChunk, pageSize)
                previousChunk = chunkStartTime
                if (isFinished) return
            }
            cursor = previousChunk
        }
    }
}
