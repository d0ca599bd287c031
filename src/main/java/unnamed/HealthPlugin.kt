/*
 * Holds five untyped fields whose contents depend on which of three constructors built the object.
 * The first constructor builds the Health Connect graph. It passes one converter and one
 * PermissionChecker to several components and fills the fields with a sync object, a read
 * repository, a second instance made by the second constructor, a changes handler and a
 * repository. That second instance keeps the raw client, registry, PermissionChecker and
 * DataMapper, which readRecords casts back. The third constructor drives audio focus. Loss is
 * reported to a FocusLossListener and gain to a FocusListener.
 */
package unnamed

import android.content.Context
import android.media.AudioFocusRequest
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope

class HealthPlugin {
    val client: Any
    val handler: Any
    val store: Any
    var session: Any? = null
    var focusRequest: Any? = null

    constructor(client: HealthConnectClient, scope: CoroutineScope, context: Context, registry: RecordTypeRegistry) {
        // The same converter reaches PermissionChecker, DataMapper, PageFetcher, the changes
        // handler's reader and HealthConnectRepository.
        val converter = HealthChannelHandler(23)
        val permissions = PermissionChecker(client, converter, context.packageName)
        val dataMapper = DataMapper(registry, converter)
        val workoutMapper = WorkoutMapper()
        val recordHandler = PageFetcher(registry, converter, permissions, dataMapper)
        // One HealthDataReader, one SessionReader and one recordHandler are shared by the reader and
        // the writer.
        val reader = HealthDataReader(client)
        val sessionReader = SessionReader(client)
        // In this layout client holds the sync object, not the raw HealthConnectClient; each field
        // name keeps its name but not its type across the constructors.
        this.client = WorkoutSyncer(client, scope, recordHandler, workoutMapper, reader, sessionReader, context.packageName)
        val histogramPager = HistogramPager(TimeRangeReader(client, emptySet()), Build.VERSION.SDK_INT, false)
        handler = HealthReadRepository(client, scope, registry, recordHandler, workoutMapper, reader, sessionReader, histogramPager, context.packageName)
        store = HealthPlugin(client, scope, registry, permissions, dataMapper, workoutMapper)
        // This handler gets its own HealthDataReader built with the converter, not the shared
        // reader above.
        session = ChangesAndAggregatesHandler(client, scope, HealthDataReader(client, converter), 2)
        focusRequest = HealthConnectRepository(client, scope, converter)
    }

    constructor(
        client: HealthConnectClient,
        scope: CoroutineScope,
        registry: RecordTypeRegistry,
        permissions: PermissionChecker,
        dataMapper: DataMapper,
        workoutMapper: WorkoutMapper
    ) {
        // readRecords works only on an object from this constructor; with the first or third
        // constructor's layout its casts throw ClassCastException.
        this.client = client
        handler = scope
        store = registry
        session = permissions
        focusRequest = dataMapper
    }

    /**
     * Casts session to PermissionChecker, focusRequest to DataMapper, store to RecordTypeRegistry
     * and client to HealthConnectClient.
     */
    suspend fun readRecords(
        record: Record?,
        type: String
    ): Any? {
        val result = ArrayList<Any>()
        // The route branch returns early, so WORKOUT_ROUTE never reaches the permission lookup
        // below.
        if (type == "WORKOUT_ROUTE") {
            // record must be a non-null ExerciseSessionRecord here, or the cast throws. A route that is neither Data
            // nor ConsentRequired adds nothing to result.
            val exercise = record as ExerciseSessionRecord
            val routeResult = exercise.exerciseRouteResult
            if (routeResult is ExerciseRouteResult.Data) {
                val map = WorkoutMapper.toRouteMap(exercise, routeResult.exerciseRoute)
                if (map != null) {
                    result.add(map)
                }
            } else if (routeResult is ExerciseRouteResult.ConsentRequired) {
                result.add(WorkoutMapper.toWorkoutMap(exercise))
            }
            // Only the first collected entry is returned; when nothing was added, the caller gets
            // an empty map rather than null.
            val map = result.firstOrNull() as Map<*, *>?
            return map ?: emptyMap<Any?, Any?>()
        }
        val none = emptyList<Any?>()
        if (type == "WORKOUT") {
            val checker = session as PermissionChecker
            val records = listOf(record)
            // Granted permissions are fetched from Health Connect on every WORKOUT call and handed
            // to the checker with the single record wrapped in a list.
            val granted = (client as HealthConnectClient).permissionController.getGrantedPermissions()
            checker.mapWithPermissions(records, none, result, granted)
        } else {
            // Names in SleepStageTypes go through the DataMapper; any other name falls back to the
            // registry.
            if (SleepStageTypes.NAMES.contains(type)) {
                (focusRequest as DataMapper).mapRecords(listOf(record), none, type, result, null, null)
            } else {
                // The registry's whole list is appended, but only its first element is returned
                // below.
                result.addAll(RecordTypeRegistry.readRecords(store as RecordTypeRegistry, record, type))
            }
        }
        val map = result.firstOrNull() as Map<*, *>?
        return map ?: emptyMap<Any?, Any?>()
    }

    /**
     * session must be set before requestAudioFocus runs, since that method casts session to
     * SessionConfig to read the focus gain.
     */
    constructor(holder: AudioHolder, listener: FocusListener, audioStore: FocusLossListener) {
        client = holder
        handler = listener
        store = audioStore
        session = holder.config
        requestAudioFocus()
    }

    fun onAudioFocusChange(focusChange: Int) {
        val audioStore: FocusLossListener = store as FocusLossListener
        // -2: transient loss, -1: loss, 1: gain
        if (focusChange == -2) {
            // Any focusChange other than -2, -1 or 1 falls through every branch and is ignored.
            audioStore.onFocusLost(true)
        } else if (focusChange == -1) {
            audioStore.onFocusLost(false)
        } else if (focusChange == 1) {
            (handler as FocusListener).onFocusGained()
        }
    }

    fun abandonAudioFocus() {
        // Returns without touching the audio manager when no request exists, as happens when the
        // focus gain was 0.
        val request = focusRequest as AudioFocusRequest?
        if (request == null) {
            return
        }
        (client as AudioHolder).audioService.audioManager().abandonAudioFocusRequest(request)
    }

    /**
     * Builds the focus request from the session's focus gain; no request when the gain is 0.
     *
     * The request is released with [abandonAudioFocus].
     */
    fun requestAudioFocus() {
        val config = session as SessionConfig
        // Each call replaces focusRequest, so abandonAudioFocus only sees the most recently built
        // request.
        focusRequest = if (config.focusGain == 0) {
            null
        } else {
            // The listener is bound to this object, so focus changes come back to
            // onAudioFocusChange and are routed to store or handler.
            AudioFocusRequest.Builder(config.focusGain).setAudioAttributes(config.audioAttributes())
                .setOnAudioFocusChangeListener(this::onAudioFocusChange).build()
        }
    }
}
