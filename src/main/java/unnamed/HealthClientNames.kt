package unnamed

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

// The names the read path's code gives Health Connect's requests, members and values; each hands
// on to the library.

fun <T : Record> RecordRequest(
    recordType: KClass<T>,
    timeRange: TimeRangeFilter,
    dataOriginFilter: Set<DataOrigin>,
    ascending: Boolean = true,
    pageSize: Int = 1000,
    pageToken: String? = null,
) = ReadRecordsRequest(recordType, timeRange, dataOriginFilter, ascending, pageSize, pageToken)

fun AggregateByDuration(
    aggregateMetrics: Set<AggregateMetric<*>>,
    timeRange: TimeRangeFilter,
    duration: Duration,
    dataOriginFilter: Set<DataOrigin>,
) = AggregateGroupByDurationRequest(aggregateMetrics, timeRange, duration, dataOriginFilter)

fun AggregateRequest(aggregateMetrics: Set<AggregateMetric<*>>, timeRange: TimeRangeFilter, dataOriginFilter: Set<DataOrigin>) =
    androidx.health.connect.client.request.AggregateRequest(aggregateMetrics, timeRange, dataOriginFilter)

suspend fun HealthConnectClient.aggregate(request: AggregateGroupByDurationRequest) = aggregateGroupByDuration(request)

suspend fun HealthConnectClient.total(request: androidx.health.connect.client.request.AggregateRequest) = aggregate(request)

suspend fun <T : Record> HealthConnectClient.latest(request: ReadRecordsRequest<T>) = readRecords(request)

fun HealthConnectClient.permissions() = permissionController

suspend fun PermissionController.granted() = getGrantedPermissions()

object CoreFunctions {
    fun <T> singleSet(element: T): Set<T> = setOf(element)

    /** Runs block in context and gives its result. */
    suspend fun <T> runIn(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T = withContext(context, block)
}

/** Sample counts, one per time bucket. */
typealias SampleCounts = List<Long>

fun SampleCounts(counts: LongArray): SampleCounts = counts.asList()

val HeartRateRecord.Companion.SampleAggregationKey get() = HeartRateRecord.MEASUREMENTS_COUNT

val HeartRateRecord.time: Instant get() = startTime

val HeartRateRecord.entries get() = samples

val <T : Record> ReadRecordsResponse<T>.items: List<T> get() = records

/** The package name of the app that wrote the record. */
val Metadata.origin: String get() = dataOrigin.packageName

val Metadata.appId: String get() = dataOrigin.packageName
