/*
 * Reads exercise sessions from Health Connect within a time range and hands them to WorkoutMapper.
 * syncWorkouts checks access, builds an origin filter and calls readExercises. readExercises
 * either pages through every record at 5000 per page or, given a limit, uses readLimited. Both
 * read through readRecordsWithRetry with the SDK level taken at construction. Results are cast to
 * ExerciseSessionRecord, anything else is dropped, and the sessions are appended to the caller's
 * workouts list.
 */
package unnamed

import android.os.Build
import android.util.Log
import androidx.health.connect.client.HealthConnectClient as HealthClient
import androidx.health.connect.client.records.ExerciseSessionRecord as WorkoutSession
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.CoroutineScope as SyncScope
import java.time.Instant
import kotlin.reflect.KClass

class WorkoutSyncer(
    private val client: HealthClient,
    private val scope: SyncScope,
    private val permissions: PageFetcher,
    private val writer: WorkoutMapper,
    private val healthDataReader: HealthDataReader,
    private val dataTypes: SessionReader,
    private val packageName: String,
) {
    private val sdkVersion: Int = Build.VERSION.SDK_INT

    suspend fun syncWorkouts(
        start: Instant,
        end: Instant,
        excludedUuids: List<Any?>,
        workouts: ArrayList<Any?>,
        permissions: Set<Any?>,
        limit: Int?,
    ) {
        val access = HealthChannelHandler.resolveAccess(permissions, WorkoutSession::class)
        // Logs and returns without reading when no access level is resolved.
        if (access == AccessLevel.NONE) {
            Log.w("FLUTTER_HEALTH", "Workout route access requires ExerciseSession read or write permission")
            return
        }

        // ownAppOnly is true only for AccessLevel.OWN; other granted levels pass false.
        val requiredPermissions =
            HealthChannelHandler.originFilterFor(
                packageName = packageName,
                ownAppOnly = access == AccessLevel.OWN,
            )
        val exercises =
            readExercises(
                WorkoutSession::class,
                start,
                end,
                limit,
                requiredPermissions,
            )
                .mapNotNull { it as? WorkoutSession }

        // The mapper gets a fresh ArrayList copy of the sessions plus the caller's exclusions and
        // output list.
        writer.appendRecords(
            ArrayList(exercises),
            excludedUuids,
            workouts,
        )
    }

    private suspend fun readExercises(
        key: KClass<out Record>,
        start: Instant,
        end: Instant,
        limit: Int?,
        originFilter: Set<DataOrigin>,
    ): List<Any?> {
        if (limit != null) return readLimited(client, key, start, end, limit, originFilter, sdkVersion)

        val filtered = mutableListOf<Any?>()
        var token: String? = null
        while (true) {
            // Checked before each page request; a start that is not before end throws
            // IllegalArgumentException before any read.
            require(start.isBefore(end)) { "end time needs be after start time" }
            val req =
                ReadRecordsRequest(
                    recordType = key,
                    timeRangeFilter = TimeRangeFilter(start, end, null),
                    dataOriginFilter = originFilter,
                    pageSize = 5000,
                    pageToken = token,
                )
            val result = client.readRecordsWithRetry(req, sdkVersion, true)
            filtered.addAll(result.records)
            token = result.pageToken
            // A null token marks the last page; without a limit every matching record is held in
            // memory.
            if (token == null) break
        }
        return filtered
    }

    /**
     * At most [limit] records, newest first: pages of up to 5000 until the limit or the last page;
     * a page read through the retry request may hold more and is cut.
     */
    private suspend fun readLimited(
        client: HealthClient,
        key: KClass<out Record>,
        start: Instant,
        end: Instant,
        limit: Int,
        originFilter: Set<DataOrigin>,
        sdkVersion: Int,
    ): List<Any?> {
        require(start.isBefore(end)) { "end time needs be after start time" }
        val records = ArrayList<Any?>()
        var token: String? = null
        do {
            // The positional false is ascendingOrder, so pages come newest first; the page size is
            // whatever remains, capped at 5000, so a limit of 7000 asks for 5000 and then 2000.
            val req = ReadRecordsRequest(key, TimeRangeFilter(start, end, null), originFilter, false, minOf(limit - records.size, 5000), token)
            val result = client.readRecordsWithRetry(req, sdkVersion, true)
            // Trims an oversized page: with 5000 held and a limit of 7000, a page of 2500 adds
            // only 2000.
            records.addAll(result.records.take(limit - records.size))
            token = result.pageToken
        } while (token != null && records.size < limit)
        return records
    }
}
