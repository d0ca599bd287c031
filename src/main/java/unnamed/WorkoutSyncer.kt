package unnamed

import android.os.Build
import android.util.Log
import java.time.Instant
import kotlin.reflect.KClass

class WorkoutSyncer(
    private val client: HealthClient,
    private val scope: SyncScope,
    private val permissions: PageFetcher,
    private val writer: WorkoutMapper,
    private val mapper: HealthDataReader,
    private val dataTypes: SessionReader,
    private val packageName: String,
) {
    /**
     * Read once at construction and passed to every read call.
     */
    private val sdkVersion: Int = Build.VERSION.SDK_INT

    suspend fun syncWorkouts(
        start: Instant,
        end: Instant,
        mappers: List<Any?>,
        mps: ArrayList<Any?>,
        permissions: Set<Any?>,
        limit: Int?,
    ) {
        val access = HealthChannelHandler.resolveAccess(permissions, WorkoutSession::class)
        // Without any ExerciseSession access nothing is read or written; the call only logs.
        if (access == AccessLevel.NONE) {
            Log.w("FLUTTER_HEALTH", "Workout route access requires ExerciseSession read or write permission")
            return
        }

        val requiredPermissions =
            HealthChannelHandler.buildPermissionSet(
                packageName = packageName,
                ownPermissionsOnly = access == AccessLevel.OWN,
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

        writer.appendRecords(
            records = exercises,
            mappers = mappers,
            mps = mps,
        )
    }

    private suspend fun readExercises(
        key: KClass<*>,
        start: Instant,
        end: Instant,
        limit: Int?,
        perms: Set<Any?>,
    ): List<Any?> {
        // A limit takes a separate read path; the paging loop below runs only when limit is null.
        if (limit != null) return SetFactory.readLimited(client, key, start, end, limit, perms, sdkVersion)

        val filtered = mutableListOf<Any?>()
        var token: String? = null
        while (true) {
            // Checked on each page; equal instants also throw IllegalArgumentException.
            require(start.isBefore(end)) { "end time needs be after start time" }
            val req =
                RecordRequest(
                    recordType = key,
                    timeRangeFilter = TimeRange(start, end, null),
                    dataOriginFilter = perms,
                    pageSize = 5000,
                    pageToken = token,
                )
            val result = HealthUtils.readRecordsWithRetry(client, req, sdkVersion, true)
            filtered.addAll(result.records)
            token = result.pageToken
            // Pages of up to 5000 are appended until a response carries no page token.
            if (token == null) break
        }
        return filtered
    }
}
