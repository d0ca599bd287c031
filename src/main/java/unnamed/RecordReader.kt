package unnamed

import android.util.Log
import java.time.Instant

class RecordReader(
    val source: RecordSource,
    val pageSize: Int
) {

    suspend fun readRecordsSince(
        startTime: Long,
        limit: Int,
        normalizedCutoff: Long?,
        cutoffTime: Long
    ): Any {
        // A non-positive cutoff returns no records without reading; null skips this check.
        if (normalizedCutoff != null && normalizedCutoff <= 0L) {
            return RecordBuckets.EMPTY
        }
        return RecordWindow(
            this,
            startTime,
            cutoffTime,
            normalizedCutoff,
            limit.coerceAtLeast(20_000)
        ).run {
            try {
                fetchAll()
            } catch (e: ReadFailure) {
                Log.w(
                    "FLUTTER_HEALTH",
                    "HEART_RATE: stopped looking for records that began before " +
                        "${Instant.ofEpochMilli(startTime)} after 24 Health Connect calls, at " +
                        Instant.ofEpochMilli(endTime)
                )
            }
            // Results are sorted even after a ReadFailure, so partial results are still returned.
            CollectionHelpers.sorted(buckets, RecordComparator(3))
        }
    }
}
