/*
 * Reads heart rate data from a Health Connect client, always restricted to one set of data origins
 * and to a time range that toTimeRange builds from epoch milliseconds. Record pages, per-interval
 * measurement counts, the earliest record start and a whole-range total each come from one client
 * call. filterByName returns a reader over the same client with a different origin set.
 */
package unnamed

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant

class TimeRangeReader(
    private val source: HealthConnectClient,
    private val filter: Set<DataOrigin>,
) : RecordSource {
    companion object {
        /**
         * Equal start and end times are rejected as well, with an IllegalArgumentException.
         */
        fun toTimeRange(start: Long, end: Long): TimeRangeFilter = Instant.ofEpochMilli(start).let { startTime ->
            Instant.ofEpochMilli(end).let { endTime ->
                if (startTime.isBefore(endTime)) {
                    TimeRangeFilter(startTime, endTime, null)
                } else {
                    ExceptionThrower.illegalArgument("end time needs be after start time")
                }
            }
        }
    }

    override suspend fun readRecords(
        begin: Long,
        limit: Long,
        size: Int,
        cursor: String?
    ): RecordsResult = with(
        source.readRecords(
            ReadRecordsRequest(
                recordType = HeartRateRecord::class,
                timeRangeFilter = toTimeRange(begin, limit),
                dataOriginFilter = filter,
                pageSize = size,
                pageToken = cursor
            )
        )
    ) {
        // The page token is handed back so the caller can pass it as cursor for the next page; the
        // count is of records on this page, not of the samples inside them.
        RecordsResult(records, pageToken, records.size)
    }

    // Buckets the aggregated totals into one slot per interval, starting at begin.
    override suspend fun readAggregates(
        begin: Long,
        limit: Long,
        interval: Long
    ): List<Long> = ((limit - begin + interval - 1) / interval).toInt().let {
        // The slot count rounds up, e.g. begin 0, limit 250, interval 100 gives (250 + 99) / 100 =
        // 3 slots. Slots with no matching bucket stay 0.
        LongArray(it) }.also { counts ->
            source.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(
                    metrics = setOf(HeartRateRecord.MEASUREMENTS_COUNT),
                    timeRangeFilter = toTimeRange(begin - (if (begin < interval) 0L else interval),  limit),
                    timeRangeSlicer = Duration.ofMillis(interval),
                    dataOriginFilter = filter,
                )
            ).forEach {
                // The query starts one interval before begin, so earlier buckets produce negative
                // slots and are skipped. floorDiv keeps a bucket starting 50 ms before begin at -1
                // where plain division would give 0.
                Math.floorDiv(it.startTime.toEpochMilli() - begin, interval).toInt().let { slot ->
                    if (slot >= 0 && slot < counts.size) {
                        // A bucket without the count metric stores 0, and a later bucket that maps
                        // to the same slot overwrites the earlier value.
                        counts[slot] = (it.result[HeartRateRecord.MEASUREMENTS_COUNT] as Long?) ?: 0L
                    }
                }
            }
        }.asList()

    /**
     * Requests a single record in ascending order, so the result is the earliest record's start
     * time in the range, or null when there is none.
     */
    override suspend fun nextRecordTime(
        begin: Long,
        limit: Long
    ): Long? = (source.readRecords(
        ReadRecordsRequest(
            recordType = HeartRateRecord::class,
            timeRangeFilter = toTimeRange(begin, limit),
            dataOriginFilter = filter,
            ascendingOrder = true,
            pageSize = 1,
        )
    ).records.firstOrNull() as HeartRateRecord?)?.startTime?.toEpochMilli()

    /**
     * Sums the measurement count over the whole range, giving 0 when the aggregate holds no value.
     */
    override suspend fun readSummary(
        begin: Long,
        end: Long
    ): Long = HeartRateRecord.MEASUREMENTS_COUNT.let {
        (source.aggregate(
            AggregateRequest(
                metrics = setOf(it),
                timeRangeFilter = toTimeRange(begin, end),
                dataOriginFilter = filter
            )
        )[it] as Long?) ?: 0L
    }

    /**
     * Reuses the same client and takes the origin set from
     * HealthChannelHandler.originFilterFor(name, true), so only the origin filter changes.
     */
    override fun filterByName(name: String): RecordSource = TimeRangeReader(source, HealthChannelHandler.originFilterFor(name, true))
}
