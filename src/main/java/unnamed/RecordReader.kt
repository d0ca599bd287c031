/*
 * Reads heart-rate records through a HistogramBuilder bound to this reader. When a ReadFailure
 * stops the fetch, it logs where the read stopped and keeps what was gathered, then returns the
 * collected buckets sorted by start time.
 */
package unnamed

import android.util.Log
import androidx.health.connect.client.records.HeartRateRecord
import java.time.Instant

class RecordReader(
    val source: RecordSource,
    val pageSize: Int
) {

    suspend fun read(
        startTime: Long,
        limit: Int,
        normalizedCutoff: Long?,
        cutoffTime: Long
    ): List<HeartRateRecord> {
        // A non-positive normalizedCutoff returns an empty list without any read; null proceeds.
        if (normalizedCutoff != null && normalizedCutoff <= 0L) {
            return emptyList()
        }
        return HistogramBuilder(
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
                        Instant.ofEpochMilli(cursor)
                )
            }
            // This sort also runs after a ReadFailure, so partial results are returned instead of
            // thrown.
            buckets.sortedBy { it.startTime }
        }
    }
}
