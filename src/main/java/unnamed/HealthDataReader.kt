/*
 * Reads Health Connect data for the channel handler. readAggregates pages through sleep sessions,
 * clips them to the query window and sums the time they cover into fixed-length buckets, counting
 * overlapping sessions only once and noting each bucket's source apps. readRecords reads one page
 * of records, newest first, and keeps only those whose end time reaches the requested instant.
 */
package unnamed

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.util.TreeMap
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass

class HealthDataReader(
    val healthClient: HealthConnectClient,
    handler: HealthChannelHandler? = null,
) {
    suspend fun readAggregates(
        dataType: String,
        start: Instant,
        end: Instant,
        interval: Duration,
        excludedIds: List<String>,
    ): List<Any> {
        // A zero or negative interval throws IllegalArgumentException before any read.
        require(!interval.isNegative && !interval.isZero) {
            "Argument 'interval' must be positive, not $interval"
        }

        // An empty or inverted range returns no buckets and does no read.
        if (!start.isBefore(end)) {
            return emptyList()
        }

        // Read from a fixed lookback before 'start', but never before the epoch nor after 'start'.
        val alignedStart =
            start
                .minus(QueryLookback.AGGREGATES)
                .coerceAtLeast(Instant.EPOCH)
                .coerceAtMost(start)

        // Given the check above, this always holds, since alignedStart is never after start.
        require(alignedStart.isBefore(end)) { "end time needs be after start time" }

        // Collect sessions from every page of the API
        val fetchedSessions = mutableListOf<DataRange>()
        // A null token requests the first page; the loop ends when a page returns no further
        // token.
        var pageToken: String? = null
        do {
            val request =
                ReadRecordsRequest(
                    recordType = SleepSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter(alignedStart, end, null),
                    pageSize = 500,
                    pageToken = pageToken,
                )
            val page = healthClient.readRecords(request)
            val filtered = HealthChannelHandler.excludeListed(excludedIds, page.records)
            for (record in filtered) {
                // Only sleep sessions are expanded; each range is tagged with the package name of
                // the session's data origin.
                if (record is SleepSessionRecord) {
                    record
                        .toRanges(dataType)
                        .forEach {
                            fetchedSessions.add(
                                DataRange(it.start, it.end, record.metadata.dataOrigin.packageName),
                            )
                        }
                }
            }
            pageToken = page.pageToken
        } while (pageToken != null)

        // ── Pure aggregation ─────────────────────────────────────────────────
        require(interval >= Duration.ofMillis(1)) {
            "Buckets must be at least a millisecond long, not $interval"
        }

        val startMs = start.toEpochMilli()
        val endMs = end.toEpochMilli()
        // Instants that differ by less than a millisecond truncate to the same value and give an
        // empty result.
        if (startMs >= endMs) return emptyList()

        // Clamp bucket length to the total query span
        val windowMs = endMs - startMs
        // For example, with a six-hour window (21,600,000 ms) and a one-day interval, bucketMs
        // becomes 21,600,000, so there is a single bucket.
        val bucketMs = if (interval >= Duration.ofMillis(windowMs)) windowMs else interval.toMillis()

        // Clip sessions to [startMs, endMs) and sort them by start time
        val sessions =
            fetchedSessions
                .mapNotNull { s ->
                    val clippedStart = (s.start.toEpochMilli()).coerceAtLeast(startMs)
                    val clippedEnd = (s.end.toEpochMilli()).coerceAtMost(endMs)
                    // Sessions lying wholly outside the window, or shorter than a millisecond once
                    // clipped, are dropped.
                    if (clippedStart < clippedEnd) ClippedRange(clippedStart, clippedEnd, s.appName) else null
                }.sortedBy { it.start }

        // Per-bucket accumulators, kept in chronological order by bucket index.
        val buckets = TreeMap<Long, Accumulator>()
        // Furthest end reached by sessions processed so far; because sessions are sorted by start,
        // any time before it has already been counted.
        var mergedEnd = startMs

        for (range in sessions) {
            val firstBucket = (range.start - startMs) / bucketMs
            // The end is exclusive, hence the minus one. With startMs 0 and bucketMs 3,600,000, a
            // range of 1,800,000 to 7,200,000 spans buckets 0 to 1.
            val lastBucket = (range.end - 1L - startMs) / bucketMs

            // Attribute the session's app to every bucket it overlaps.
            run {
                var b = firstBucket
                while (b <= lastBucket) {
                    buckets.getOrPut(b) { Accumulator() }.apps.add(range.appName)
                    b++
                }
            }

            // Add only the part of the session not already covered by earlier sessions.
            val from = max(range.start, mergedEnd)
            if (from < range.end) {
                var b = (from - startMs) / bucketMs
                while (b <= lastBucket) {
                    // The bucket always exists, because the loop above created every bucket from
                    // firstBucket to lastBucket, and from is never before range.start.
                    val bucket = buckets.getValue(b)
                    val bStart = b * bucketMs + startMs
                    // Adds milliseconds despite the field name. In the example above, bucket 0
                    // gains 3,600,000 − 1,800,000 = 1,800,000 and bucket 1 gains 7,200,000 −
                    // 3,600,000 = 3,600,000.
                    bucket.minutes = min(range.end, min(bStart + bucketMs, endMs)) - max(from, bStart) + bucket.minutes
                    b++
                }
            }
            mergedEnd = max(mergedEnd, range.end)
        }

        // Assemble one entry per bucket touched by a session, in bucket order.
        val aggregates =
            buckets.map { (index, bucket) ->
                val bucketStart = startMs + index * bucketMs
                // Buckets that no session touched have no entry. The last bucket ends at endMs,
                // and milliseconds become minutes by dividing by 60,000.
                AggregateBucket(
                    Instant.ofEpochMilli(bucketStart),
                    Instant.ofEpochMilli(min(bucketStart + bucketMs, endMs)),
                    bucket.minutes / 60000.0,
                    bucket.apps.toList(),
                )
            }
        return aggregates.map {
            ExceptionUtils.aggregateEntry(it.totalMinutes, it.start, it.end, it.contributingApps)
        }
    }

    suspend fun readRecords(
        recordType: KClass<out Record>,
        start: Instant,
        pageSize: Int,
        excludedAppIds: HashSet<String>,
        apps: Set<DataOrigin>,
    ): List<Record> {
        // Look back from 'start' and keep only records whose time is not before it.
        val alignedStart = start.minus(QueryLookback.RECORDS).coerceAtLeast(Instant.EPOCH)
        // When start is at or before the epoch, the window is empty and nothing is read.
        if (!alignedStart.isBefore(start)) {
            return emptyList()
        }

        require(alignedStart.isBefore(start)) { "end time needs be after start time" }

        // Reads a single page of at most pageSize records in [alignedStart, start), newest first,
        // limited to the given origins.
        val response =
            healthClient.readRecords(
                ReadRecordsRequest(
                    recordType = recordType,
                    timeRangeFilter = TimeRangeFilter(alignedStart, start, null),
                    dataOriginFilter = apps,
                    ascendingOrder = false,
                    pageSize = pageSize,
                ),
            )
        // Because the read window stops at start, a record survives only if its end time reaches
        // start or later. Record types outside these five have no time here and are dropped.
        val filtered =
            response.records.filter { record ->
                val time =
                    when (record) {
                        is HeartRateRecord -> record.endTime
                        is SpeedRecord -> record.endTime
                        is PowerRecord -> record.endTime
                        is StepsCadenceRecord -> record.endTime
                        is CyclingPedalingCadenceRecord -> record.endTime
                        else -> null
                    } ?: return@filter false

                !time.isBefore(start) && !excludedAppIds.contains(record.metadata.dataOrigin.packageName)
            }

        // Reverses the newest-first page into ascending order.
        return if (filtered.size > 1) filtered.reversed() else filtered.toList()
    }
}
