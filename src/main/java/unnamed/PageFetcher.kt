package unnamed

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant

/** Turns a page of records into data maps, by the read's type. */
class PageFetcher(
    private val registry: RecordTypeRegistry,
    converter: HealthChannelHandler,
    private val permissions: PermissionChecker,
    private val dataMapper: DataMapper,
) {
    /** Appends the maps of [records] not in [filters] (record ids) to [result]; [subtype] is not used by any type. */
    suspend fun fetchPage(
        records: List<Record>, type: String, subtype: String?, start: Instant, end: Instant,
        filters: List<Any?>, granted: Set<String>, result: ArrayList<Any>,
    ) {
        if (type == "WORKOUT") {
            permissions.mapWithPermissions(records, filters, result, granted)
        } else if (SleepStageTypes.NAMES.contains(type)) {
            dataMapper.mapRecords(records, filters, type, result, start, end)
        } else {
            for (record in HealthChannelHandler.excludeListed(filters, records)) {
                result.addAll(RecordTypeRegistry.readRecords(registry, record as Record, type))
            }
        }
    }
}

/** The maps of sleep stages: one per stage of the type, clipped to the read's range when one is given. */
class DataMapper(private val registry: RecordTypeRegistry, converter: HealthChannelHandler) {
    fun mapRecords(records: List<Record?>, excluded: List<Any?>, type: String, result: ArrayList<Any>, start: Instant?, end: Instant?) {
        for (record in HealthChannelHandler.excludeListed(excluded, records)) {
            for (stage in (record as SleepSessionRecord).stages) {
                val from = if (start != null && stage.startTime < start) start else stage.startTime
                val to = if (end != null && stage.endTime > end) end else stage.endTime
                if (stage.stage == AggregateTypes.sleepStages[type] && from < to) {
                    result.add(RecordTypeRegistry.dataMap(record, java.time.Duration.between(from, to).toMillis() / 60000.0, from, to))
                }
            }
        }
    }
}

/**
 * The maps of workouts, with the distance, energy and steps recorded during each by the workout's
 * app. A total is read only with the permission to read its records, or to write them when the
 * workout is this app's own; otherwise it is null.
 */
class PermissionChecker(private val client: HealthConnectClient, converter: HealthChannelHandler, private val packageName: String) {
    suspend fun mapWithPermissions(records: List<Record?>, excluded: List<Any?>, result: ArrayList<Any>, granted: Set<*>) {
        for (record in HealthChannelHandler.excludeListed(excluded, records)) {
            val workout = record as ExerciseSessionRecord
            val own = workout.metadata.dataOrigin.packageName == packageName
            val metrics = listOf(DistanceRecord.DISTANCE_TOTAL, TotalCaloriesBurnedRecord.ENERGY_TOTAL, StepsRecord.COUNT_TOTAL)
                .zip(listOf(DistanceRecord::class, TotalCaloriesBurnedRecord::class, StepsRecord::class))
                .filter { (_, kind) -> granted.contains(HealthPermission.getReadPermission(kind)) || own && granted.contains(HealthPermission.getWritePermission(kind)) }
                .map { it.first }
            val totals = if (metrics.isEmpty()) null else client.aggregate(
                AggregateRequest(metrics.toSet(), TimeRangeFilter.between(workout.startTime, workout.endTime), setOf(workout.metadata.dataOrigin)),
            )
            val map = RecordTypeRegistry.dataMap(workout, RecordTypeRegistry.minutes(workout), workout.startTime, workout.endTime)
            map["workoutActivityType"] = ActivityTypeMapper.toName(workout.exerciseType)
            map["title"] = workout.title
            map["totalDistance"] = if (DistanceRecord.DISTANCE_TOTAL in metrics) totals?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters ?: 0.0 else null
            map["totalEnergyBurned"] = if (TotalCaloriesBurnedRecord.ENERGY_TOTAL in metrics) totals?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories ?: 0.0 else null
            map["totalSteps"] = if (StepsRecord.COUNT_TOTAL in metrics) totals?.get(StepsRecord.COUNT_TOTAL) ?: 0L else null
            result.add(map)
        }
    }
}

/** Reads the sleep sessions that began before a read's start and reach into it. */
class SessionReader(private val client: HealthConnectClient) {
    /** One newest-first page looked back from [start], without the apps in [excludedApps], oldest first. */
    suspend fun readSessions(start: Instant, excludedApps: Set<String>, origins: Set<DataOrigin>): List<Record> {
        val from = start.minus(QueryLookback.RECORDS).coerceAtLeast(Instant.EPOCH)
        if (!from.isBefore(start)) return emptyList()
        val sessions = client.readRecords(
            ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter.between(from, start), origins, false, 100, null),
        ).records
        return sessions.filter { !it.endTime.isBefore(start) && !excludedApps.contains(it.metadata.dataOrigin.packageName) }.reversed()
    }
}
