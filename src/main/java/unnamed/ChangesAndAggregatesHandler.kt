package unnamed

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Volume
import io.flutter.plugin.common.MethodChannel.Result
import java.time.Duration
import java.time.Instant
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope

/**
 * The aggregates and changes handler: the client, its scope and the reader of session aggregates.
 * kind is the selector of the class R8 merged this holder into; it has one shape here.
 */
class ChangesAndAggregatesHandler(
    val client: HealthConnectClient,
    val scope: CoroutineScope,
    val aggregateReader: HealthDataReader,
    kind: Int,
) {
    /** The app's own package; its upserts are left out of the changes unless asked for. */
    var packageName: String = ""

    /**
     * Answers the changes after token: {"changes": [{"uuid", "recordType", "source"} for an upsert,
     * {"deletedId"} for a deletion], "nextChangesToken", "hasMore", "changesTokenExpired"}.
     */
    suspend fun getChanges(token: String, includeSelf: Boolean, result: Result) {
        val response = client.getChanges(token)
        val changes = response.changes.mapNotNull { change ->
            when (change) {
                is UpsertionChange -> change.record.metadata.let {
                    if (!includeSelf && it.dataOrigin.packageName == packageName) null
                    else mapOf("uuid" to it.id, "recordType" to change.record::class.simpleName, "source" to it.dataOrigin.packageName)
                }
                is DeletionChange -> mapOf("deletedId" to change.recordId)
                else -> null
            }
        }
        result.success(
            mapOf(
                "changes" to changes,
                "nextChangesToken" to response.nextChangesToken,
                "hasMore" to response.hasMore,
                "changesTokenExpired" to response.changesTokenExpired,
            )
        )
    }

    /**
     * One entry per interval-long bucket from start that holds records of recordClass, with the
     * total (or the average, for rates and weight) in the units the writes use: count, metres,
     * kilocalories, litres, beats per minute, kilograms, and minutes for sessions. A class with no
     * aggregate gives no entries.
     */
    suspend fun readAggregateData(recordClass: KClass<out Record>, start: Instant, end: Instant, interval: Duration): List<Map<String, Any>> {
        val metric = metrics[recordClass] ?: return emptyList()
        val request = AggregateGroupByDurationRequest(setOf(metric), TimeRangeFilter.between(start, end), interval, emptySet())
        return client.aggregateGroupByDuration(request).mapNotNull { bucket ->
            val value = when (val total = bucket.result[metric]) {
                is Number -> total.toDouble()
                is Length -> total.inMeters
                is Energy -> total.inKilocalories
                is Volume -> total.inLiters
                is Mass -> total.inKilograms
                is Duration -> total.toMillis() / 60000.0
                else -> return@mapNotNull null
            }
            ExceptionUtils.aggregateEntry(value, bucket.startTime, bucket.endTime, bucket.result.dataOrigins.map { it.packageName })
        }
    }

    private val metrics: Map<KClass<out Record>, AggregateMetric<*>> = mapOf(
        StepsRecord::class to StepsRecord.COUNT_TOTAL,
        DistanceRecord::class to DistanceRecord.DISTANCE_TOTAL,
        ActiveCaloriesBurnedRecord::class to ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
        TotalCaloriesBurnedRecord::class to TotalCaloriesBurnedRecord.ENERGY_TOTAL,
        FloorsClimbedRecord::class to FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
        HydrationRecord::class to HydrationRecord.VOLUME_TOTAL,
        HeartRateRecord::class to HeartRateRecord.BPM_AVG,
        RestingHeartRateRecord::class to RestingHeartRateRecord.BPM_AVG,
        WeightRecord::class to WeightRecord.WEIGHT_AVG,
        ExerciseSessionRecord::class to ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
        SleepSessionRecord::class to SleepSessionRecord.SLEEP_DURATION_TOTAL,
    )
}
