package unnamed

import androidx.health.connect.client.HealthConnectClient
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The health plugin's start, as the Flutter engine attaches it: it opens the "flutter_health"
 * channel, builds the plugin's parts through HealthPlugin's wiring with [client] or, when none is
 * given, the device's Health Connect client, and runs the job of each method call in the background.
 */
class HealthConnectPlugin(private val client: HealthConnectClient? = null) : FlutterPlugin, MethodChannel.MethodCallHandler {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var channel: MethodChannel? = null
    private lateinit var healthConnect: HealthConnectClient
    private lateinit var plugin: HealthPlugin

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        healthConnect = client ?: HealthChannelHandler.createClient(context)!!
        plugin = HealthPlugin(healthConnect, scope, context, RecordTypeRegistry())
        channel = MethodChannel(binding.binaryMessenger, "flutter_health").also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        scope.cancel()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        scope.launch {
            try {
                when (call.method) {
                    // A page of a data type; see ReadRequest.of for its arguments.
                    "readAccessChecked" ->
                        (plugin.handler as HealthReadRepository).readAccessChecked(ReadRequest.of(call), ResultCallback { result.success(it) })
                    // Workouts with their routes: startTime, endTime, optional excludedUuids and limit.
                    "syncWorkouts" -> {
                        val workouts = ArrayList<Any?>()
                        (plugin.client as WorkoutSyncer).syncWorkouts(
                            Instant.ofEpochMilli(MapHelper.requireLong(call, "startTime")),
                            Instant.ofEpochMilli(MapHelper.requireLong(call, "endTime")),
                            call.argument<List<Any?>>("excludedUuids").orEmpty(),
                            workouts,
                            healthConnect.permissionController.getGrantedPermissions(),
                            call.argument<Number>("limit")?.toInt(),
                        )
                        result.success(workouts)
                    }
                    // Writes, so that reads find records: one value record, and a workout.
                    "writeData" -> HealthConnectRepository(healthConnect, scope, 9).writeRecord(call, result, false) {}
                    "writeWorkoutData" -> (plugin.focusRequest as HealthConnectRepository).writeRecord(call, result, false) {}
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.reportError(e, call.method)
            }
        }
    }
}
