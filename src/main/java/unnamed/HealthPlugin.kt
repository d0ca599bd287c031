package unnamed

import android.content.Context
import android.media.AudioFocusRequest
import android.os.Build
import java.util.ArrayList

/**
 * Each constructor stores different objects in the same untyped fields. readRecords reads them as
 * the second constructor stores them, and the audio methods as the third does.
 */
class HealthPlugin {
    val client: Any
    val handler: Any
    val store: Any
    var session: Any? = null
    var focusRequest: Any? = null

    constructor(client: su, scope: xa, context: Context, registry: RecordTypeRegistry) {
        val converter = ValueConverter(23)
        val permissions = PermissionChecker(client, converter, context.packageName)
        val dataMapper = DataMapper(registry, converter)
        val workoutMapper = WorkoutMapper()
        val recordHandler = RecordHandler(registry, converter, permissions, dataMapper)
        // One ClientReader, one ClientAdapter and one recordHandler are shared by the reader and
        // the writer.
        val reader = ClientReader(client)
        val adapter = ClientAdapter(client)
        this.client = DataReader(client, scope, recordHandler, workoutMapper, reader, adapter, context.packageName)
        val sdkSupport = SdkSupport(FeatureCheck(client, FeatureFlags.DEFAULT), Build.VERSION.SDK_INT, false)
        handler = DataWriter(client, scope, registry, recordHandler, workoutMapper, reader, adapter, sdkSupport, context.packageName)
        store = HealthPlugin(client, scope, registry, permissions, dataMapper, workoutMapper)
        session = RecordHandler(client, scope, ClientReader(client, converter), 2)
        focusRequest = HealthConnectRepository(client, scope, converter)
    }

    constructor(
        client: su,
        scope: lb,
        registry: RecordTypeRegistry,
        permissions: PermissionChecker,
        dataMapper: DataMapper,
        workoutMapper: WorkoutMapper
    ) {
        this.client = client
        handler = scope
        store = registry
        session = permissions
        focusRequest = dataMapper
    }

    /**
     * Casts session to PermissionChecker, focusRequest to DataMapper, store to RecordTypeRegistry
     * and client to su.
     */
    suspend fun readRecords(
        record: pg?,
        type: String
    ): Any? {
        val result = ArrayList<Any>()
        if (type == "WORKOUT_ROUTE") {
            // record must be a non-null tk here, or the cast throws. A route that is neither pk
            // nor ok adds nothing to result.
            val exercise = record as tk
            val routeResult = exercise.k
            if (routeResult is pk) {
                val map = WorkoutMapper.toRouteMap(exercise, routeResult.j)
                if (map != null) {
                    result.add(map)
                }
            } else if (routeResult is ok) {
                result.add(WorkoutMapper.toWorkoutMap(exercise))
            }
            val map = a9.q0(result) as Map<*, *>?
            return map ?: ni.d
        }
        val none = mi.d
        if (type == "WORKOUT") {
            val checker = session as PermissionChecker
            val records = ix0.P(record)
            val granted = (client as su).g().u() as Set<*>
            checker.mapWithPermissions(records, none, result, granted)
        } else {
            // Names in SupportedTypes go through the DataMapper; any other name falls back to the
            // registry.
            if (SupportedTypes.TYPES.contains(type)) {
                (focusRequest as DataMapper).mapRecords(ix0.P(record), none, type, result, null, null)
            } else {
                result.addAll(RecordTypeRegistry.readRecords(store as RecordTypeRegistry, record, type))
            }
        }
        val map = a9.q0(result) as Map<*, *>?
        return map ?: ni.d
    }

    constructor(holder: AudioHolder, listener: FocusListener, audioStore: AudioStore) {
        client = holder
        handler = listener
        store = audioStore
        session = holder.config
        // session must be assigned first, because requestAudioFocus casts it to SessionConfig.
        requestAudioFocus()
    }

    fun onAudioFocusChange(focusChange: Int) {
        val audioStore: AudioStore = store as AudioStore
        // -2: transient loss, -1: loss, 1: gain
        if (focusChange == -2) {
            audioStore.onFocusLost(true)
        } else if (focusChange == -1) {
            audioStore.onFocusLost(false)
        } else if (focusChange == 1) {
            (handler as FocusListener).onFocusGained()
        }
    }

    fun abandonAudioFocus() {
        // Null when the focus gain was 0; then there is nothing to abandon.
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
        // AudioFocusRequest.Builder rejects a gain of 0, so that case keeps no request.
        focusRequest = if (config.focusGain == 0) {
            null
        } else {
            AudioFocusRequest.Builder(config.focusGain).setAudioAttributes(config.audioAttributes())
                .setOnAudioFocusChangeListener(this::onAudioFocusChange).build()
        }
    }
}
