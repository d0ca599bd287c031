/*
 * Each method call gets its own coroutine on one shared scope. The call is dispatched by name to a
 * handler, and most handlers are reached by casting one of HealthPlugin's members to a concrete
 * class. onAttachedToEngine must run first, because healthConnect and plugin are lateinit and
 * every call reads them. Any Exception a handler throws goes to reportError, so the call is still
 * answered. onDetachedFromEngine unhooks the channel and cancels the scope, which ends the jobs
 * still running.
 */
package unnamed

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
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
    /**
     * SupervisorJob keeps one failing call's job from cancelling the others. Dispatchers.Default
     * moves the work off the thread that delivers channel calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var channel: MethodChannel? = null
    /**
     * Reading this or plugin before onAttachedToEngine throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var healthConnect: HealthConnectClient
    private lateinit var plugin: HealthPlugin

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        // A client given to the constructor takes precedence. Otherwise createClient's result is
        // asserted non-null, so a null from it throws NullPointerException here.
        healthConnect = client ?: HealthChannelHandler.createClient(context)!!
        // Later code casts HealthPlugin's members to concrete types: session to
        // ChangesAndAggregatesHandler and focusRequest to HealthConnectRepository. If the wiring
        // differs, those casts throw ClassCastException. The session gets the app's package right
        // away, so getChanges can drop the app's own upserts unless includeSelf is set.
        plugin = HealthPlugin(healthConnect, scope, context, RecordTypeRegistry())
        (plugin.session as ChangesAndAggregatesHandler).packageName = context.packageName
        // The handler is registered last, after client and plugin are set, so no call is routed
        // here before they exist.
        channel = MethodChannel(binding.binaryMessenger, "flutter_health").also { it.setMethodCallHandler(this) }
    }

    /**
     * This is evaluated on every access and is not cached. A failed cast throws inside the
     * launched job, where the catch reports it.
     */
    private val repository get() = plugin.focusRequest as HealthConnectRepository

    /**
     * Converts epoch milliseconds to an Instant. A missing key throws IllegalArgumentException
     * from MapHelper.
     */
    private fun MethodCall.time(key: String) = Instant.ofEpochMilli(MapHelper.requireLong(this, key))

    /** The permissions of types (data type names), each read (0), write (1) or both (2) as permissions says. */
    private fun permissions(call: MethodCall): Set<String> {
        // Entries are matched to types by position, so a permissions list shorter than types
        // throws IndexOutOfBoundsException inside the lambda. For example, types [a, b] with
        // permissions [0, 2] give read a, read b and write b. Any value other than 0 or 1 also
        // gives both.
        val access = call.argument<List<Int>>("permissions").orEmpty()
        // An unknown type name throws from toRecordClass. toSet merges repeats when a type is
        // listed twice.
        return call.argument<List<String>>("types").orEmpty().flatMapIndexed { i, type ->
            val recordClass = type.toRecordClass()
            // listOfNotNull drops whichever permission takeIf rejected.
            listOfNotNull(
                HealthPermission.getReadPermission(recordClass).takeIf { access[i] != 1 },
                HealthPermission.getWritePermission(recordClass).takeIf { access[i] != 0 },
            )
        }.toSet()
    }

    /**
     * The handler is unhooked first so that no new call arrives. Cancelling the scope then stops
     * every job still running.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        scope.cancel()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The channel thread returns at once. The result is answered when the job finishes or
        // fails.
        scope.launch {
            // kotlinx's CancellationException is an Exception too, so a job cancelled by detach
            // also lands in the catch below.
            try {
                // A method name not listed here reaches notImplemented.
                when (call.method) {
                    // A page of a data type; see ReadRequest.of for its arguments.
                    "readAccessChecked" ->
                        (plugin.handler as HealthReadRepository).readAccessChecked(ReadRequest.of(call), ResultCallback { result.success(it) })
                    // Workouts with their routes: startTime, endTime, optional excludedUuids and limit.
                    "syncWorkouts" -> {
                        // syncWorkouts fills this list in place. It is sent only after
                        // syncWorkouts returns, so a throw there goes to reportError and no
                        // partial list is sent. limit is null when absent.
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
                    // The write-side jobs; the README lists each one's arguments.
                    "writeData" -> HealthConnectRepository(healthConnect, scope, 9).writeRecord(call, result, false) {}
                    "writeWorkoutData" -> repository.writeRecord(call, result, false) {}
                    "writeBloodPressure" -> repository.writeBloodPressure(
                        call.time("startTime"), call.argument<Number>("systolic")!!.toDouble(),
                        call.argument<Number>("diastolic")!!.toDouble(), MetadataFactory.buildMetadata(call), result,
                    )
                    "insertMeal" -> {
                        // Each nutrient is read as a nullable double, so an absent key passes
                        // null, not zero. n keeps NUTRIENTS' order, so n[0] is energy and n[39] is
                        // zinc, matching MealInsertAction's parameters by position.
                        val n = NUTRIENTS.map { call.argument<Number>(it)?.toDouble() }
                        // mealType and name fall back to an empty string. The 40 positional
                        // nutrients must change together with NUTRIENTS.
                        MealInsertAction(
                            call.time("startTime"), call.time("endTime"), n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7], n[8], n[9],
                            n[10], n[11], n[12], n[13], n[14], n[15], n[16], n[17], n[18], n[19], n[20], n[21], n[22], n[23], n[24],
                            n[25], n[26], n[27], n[28], n[29], n[30], n[31], n[32], n[33], n[34], n[35], n[36], n[37], n[38], n[39],
                            call.argument<String>("mealType") ?: "", MetadataFactory.buildMetadata(call), call.argument<String>("name") ?: "",
                            repository, result,
                        ).insertMeal()
                    }
                    "insertSexualActivity" -> InsertSexualActivityJob(
                        call.argument<Boolean>("protectionUsed"), MapHelper.requireLong(call, "startTime"),
                        MetadataFactory.buildMetadata(call), repository, result,
                    ).invokeSuspend()
                    "writeActivityIntensity" -> WriteActivityIntensityJob(
                        call.time("startTime"), call.time("endTime"), MetadataFactory.buildMetadata(call),
                        call.argument<Int>("activityIntensityType")!!, repository, result,
                    )()
                    "addSleepSession" -> HealthSuspendLambda(repository, call, result).invoke(this)
                    "deleteRecords", "deleteRecordsByIds" -> {
                        // Both delete methods need dataTypeKey, and its absence throws into the
                        // catch.
                        val type = MapHelper.requireString(call, "dataTypeKey")
                        // This uses a plain lookup, not toRecordClass, so an unknown type goes to
                        // logDataTypeNotFound instead of throwing.
                        val recordClass = HealthDataTypes.recordClasses[type]
                        if (recordClass == null) {
                            HealthConnectRepository.logDataTypeNotFound(type, result)
                        } else if (call.method == "deleteRecords") {
                            // Deletes the records of that class between startTime and endTime.
                            repository.deleteRecords(recordClass, call.time("startTime"), call.time("endTime"), type, result)
                        } else {
                            // Deletes by id. recordIds and clientRecordIds each default to an
                            // empty list when absent.
                            repository.deleteRecords(
                                call.argument<List<Any?>>("recordIds").orEmpty(), recordClass,
                                call.argument<List<Any?>>("clientRecordIds").orEmpty(), result,
                            )
                        }
                    }
                    "getDataByUUID" -> (plugin.store as HealthPlugin).getDataByUUID(call, result)
                    "finishWorkoutRoute" -> repository.finishWorkoutRoute(
                        MapHelper.requireString(call, "uuid"), call.argument<List<Any?>>("dataPoints").orEmpty(),
                        call.argument<String>("clientRecordId") ?: "", result,
                    )
                    "getTotalStepsInInterval" -> HealthSuspendLambda(call, repository, result, 8).invoke(this)
                    "getAggregateData" -> HealthSuspendLambda(call, plugin.session, result, 0).invoke(this)
                    "getChangesToken" -> {
                        // Each name becomes a record class, and an unknown name throws
                        // IllegalArgumentException. LinkedHashSet drops repeats but keeps the
                        // order the names came in.
                        val types = call.argument<List<String>>("dataTypeKeys").orEmpty().mapTo(LinkedHashSet()) { it.toRecordClass() }
                        HealthSuspendLambda(plugin.session, types, result, 5).invoke(this)
                    }
                    "getChanges" -> HealthSuspendLambda(call, result, plugin.session as ChangesAndAggregatesHandler).invoke(this)
                    // A feature check, despite its name: feature is one of HealthConnectFeatures.FEATURE_*.
                    "checkPermissionAsync" -> repository.checkPermissionAsync(call.argument<Int>("feature")!!, call.method, result)
                    "checkPermissions" -> scope.launchWithResult(result, call.method, HealthPermissionJob(0, PermissionCheck(healthConnect, permissions(call))))
                    "revokeAllPermissions" -> scope.launchWithResult(result, call.method, HealthPermissionJob(2, repository))
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // A missing argument, a failed cast or a handler's own failure is passed here with
                // the method name, so the Dart side still gets an answer.
                result.reportError(e, call.method)
            }
        }
    }

    /**
     * Holds the one NUTRIENTS list that every instance shares. It is built once, when the class is
     * first used.
     */
    private companion object {
        /** insertMeal's nutrient keys, in MealInsertAction's order: energy in kcal, the others in grams. */
        val NUTRIENTS = listOf(
            "energy", "totalCarbohydrate", "protein", "totalFat", "caffeine", "vitaminA", "thiamin", "riboflavin", "niacin",
            "pantothenicAcid", "vitaminB6", "biotin", "folate", "vitaminB12", "vitaminC", "vitaminD", "vitaminE", "vitaminK",
            "calcium", "chloride", "cholesterol", "chromium", "copper", "unsaturatedFat", "monounsaturatedFat",
            "polyunsaturatedFat", "saturatedFat", "transFat", "dietaryFiber", "iodine", "iron", "magnesium", "manganese",
            "molybdenum", "phosphorus", "potassium", "selenium", "sodium", "sugar", "zinc",
        )
    }
}
