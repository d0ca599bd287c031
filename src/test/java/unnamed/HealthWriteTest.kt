/*
 * Drives HealthConnectPlugin end to end over its flutter_health method channel, then checks the
 * outcome by reading records straight from the HealthConnectStandIn client that the plugin writes
 * to. Each test sends argument maps through call, which returns the plugin's answer as a boolean,
 * map, list, null or FlutterException object rather than throwing it. The client and messenger are
 * instance fields, so JUnit builds a fresh pair for every test and stored records never carry over
 * between tests. Times are minutes after the fixed instant day, turned into epoch milliseconds by
 * ms.
 */
package unnamed

import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.feature.ExperimentalMindfulnessSessionApi
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActivityIntensityRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSegment
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SexualActivityRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.StandInMessenger
import java.time.Instant
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalMindfulnessSessionApi::class)
@RunWith(RobolectricTestRunner::class)
class HealthWriteTest {
    private val context = RuntimeEnvironment.getApplication()
    private val day = Instant.parse("2024-01-01T00:00:00Z")
    /**
     * The client acts for this app's package, holds every Health Connect permission and offers
     * only the skin temperature feature, which is what featuresPermissionsAndRevoke expects from
     * checkPermissionAsync.
     */
    private val client = HealthConnectStandIn(context.packageName, HealthPermission.ALL_PERMISSIONS.toSet(), setOf(HealthConnectFeatures.FEATURE_SKIN_TEMPERATURE))
    /**
     * Attaching the plugin to a binding built on this messenger registers its channel handler
     * there; also hands back the messenger itself, so the plugin object needs no field of its own.
     */
    private val messenger = StandInMessenger(10_000).also { HealthConnectPlugin(client).onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, it)) }

    /**
     * Converts minutes after day to epoch milliseconds, the unit the plugin takes; ms(60) is day
     * plus 3,600 seconds, i.e. 01:00 UTC.
     */
    private fun ms(minutes: Long) = day.plusSeconds(minutes * 60).toEpochMilli()
    private fun call(method: String, vararg args: Pair<String, Any?>) = messenger.invokeMethod("flutter_health", method, mapOf(*args))
    /**
     * Reads every record of the type stored after the epoch, which covers anything a test writes,
     * in the order the client returns them; several tests index or destructure that order.
     */
    private fun <T : Record> records(type: KClass<T>) = runBlocking { client.readRecords(ReadRecordsRequest(type, TimeRangeFilter.after(Instant.EPOCH))).records }
    /**
     * Spread into call arguments; recording method 3 is read back as
     * RECORDING_METHOD_MANUAL_ENTRY, as the first test checks.
     */
    private fun interval(from: Long, to: Long) = arrayOf("startTime" to ms(from), "endTime" to ms(to), "recordingMethod" to 3)
    private fun write(type: String, from: Long, to: Long, value: Any, vararg more: Pair<String, Any?>) =
        call("writeData", "dataTypeKey" to type, "value" to value, *interval(from, to), *more)

    @Test
    fun writeDataStoresEachKindWithItsMetadata() {
        // clientRecordVersion goes in as the double 2.0 and is stored as the long 2.
        assertEquals(true, write("STEPS", 0, 30, 500, "clientRecordId" to "s1", "clientRecordVersion" to 2.0))
        // An instantaneous type accepts equal start and end times without error.
        assertEquals(true, write("WEIGHT", 5, 5, 71.5))
        assertEquals(true, write("HEART_RATE", 10, 11, 64))
        assertEquals(true, write("MINDFULNESS", 20, 40, 0, "mindfulnessSessionType" to "breathing", "title" to "Calm"))
        val steps = records(StepsRecord::class).single()
        assertEquals(listOf(500L, ms(0), "s1", 2L, Metadata.RECORDING_METHOD_MANUAL_ENTRY),
            listOf(steps.count, steps.startTime.toEpochMilli(), steps.metadata.clientRecordId, steps.metadata.clientRecordVersion, steps.metadata.recordingMethod))
        assertEquals(71.5, records(WeightRecord::class).single().weight.inKilograms, 0.0)
        assertEquals(64L, records(HeartRateRecord::class).single().samples.single().beatsPerMinute)
        val calm = records(MindfulnessSessionRecord::class).single()
        assertEquals(listOf(MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_BREATHING, "Calm"), listOf(calm.mindfulnessSessionType, calm.title))
        // A reversed interval of an interval type is an error; an unknown type answers false.
        val reversed = write("STEPS", 30, 0, 10) as FlutterException
        // The failure arrives as a FlutterException value carrying code and message, whereas an
        // unknown key below just answers false.
        assertEquals(listOf("INVALID_ARGUMENT", "end time needs be after start time"), listOf(reversed.code, reversed.message))
        assertEquals(false, write("NOT_A_TYPE", 0, 1, 1))
    }

    @Test
    fun writeWorkoutDataBuildsSessionDistanceAndEnergy() {
        // One call stores three records: the session, plus distance and calories records whose
        // client ids append ":distance" and ":calories" to run1.
        assertEquals(true, call("writeWorkoutData", "activityType" to "RUNNING", *interval(0, 30), "clientRecordId" to "run1", "totalDistance" to 5000, "totalEnergyBurned" to 300))
        // Both laps take the 25 m pool length, but only the freestyle lap becomes a segment; the
        // unknown stroke style yields none.
        val swim = mapOf("poolLength" to 25, "laps" to listOf(
            mapOf("strokeStyle" to "freestyle", "startTime" to ms(60), "endTime" to ms(62)),
            mapOf("strokeStyle" to "unknown", "startTime" to ms(62), "endTime" to ms(65))))
        assertEquals(true, call("writeWorkoutData", "activityType" to "SWIMMING_POOL", *interval(60, 90), "swimming" to swim))
        // Destructuring relies on the client returning the run before the pool session.
        val (run, pool) = records(ExerciseSessionRecord::class)
        // The title is the activity name as sent, and RUNNING maps to exercise type 56.
        assertEquals(listOf("RUNNING", 56, "run1"), listOf(run.title, run.exerciseType, run.metadata.clientRecordId))
        assertEquals("run1:distance" to 5000.0, records(DistanceRecord::class).single().let { it.metadata.clientRecordId to it.distance.inMeters })
        assertEquals("run1:calories" to 300.0, records(TotalCaloriesBurnedRecord::class).single().let { it.metadata.clientRecordId to it.energy.inKilocalories })
        assertEquals(listOf(25.0, 25.0), pool.laps.map { it.length!!.inMeters })
        assertEquals(listOf(ExerciseSegment.EXERCISE_SEGMENT_TYPE_SWIMMING_FREESTYLE), pool.segments.map { it.segmentType })
        // Refused details and an unknown activity answer false and write nothing.
        assertEquals(false, call("writeWorkoutData", "activityType" to "RUNNING", *interval(100, 130), "swimming" to swim))
        assertEquals(false, call("writeWorkoutData", "activityType" to "JUGGLING", *interval(100, 130)))
        // Still two sessions, so neither refused call left a record behind.
        assertEquals(2, records(ExerciseSessionRecord::class).size)
    }

    @Test
    fun singleRecordJobs() {
        // An integer and a double pressure are both accepted and read back in millimetres of
        // mercury.
        assertEquals(true, call("writeBloodPressure", "startTime" to ms(0), "systolic" to 120, "diastolic" to 80.5, "recordingMethod" to 1))
        val nutrients = mapOf("energy" to 650.0, "protein" to 30.0, "totalFat" to 20.0, "biotin" to 0.001, "zinc" to 0.01)
        // Nutrients are spread as top-level arguments, not a nested map; energy is kilocalories
        // and the rest grams, so biotin 0.001 reads back as 0.001 g.
        assertEquals(true, call("insertMeal", *interval(0, 20), *nutrients.toList().toTypedArray(), "mealType" to "LUNCH", "name" to "Pasta"))
        // Each record starts a minute later than the last; protectionUsed null, true and false are
        // read back as 0, 1 and 2.
        listOf(null, true, false).forEachIndexed { i, used ->
            assertEquals(true, call("insertSexualActivity", "startTime" to ms(i.toLong()), "protectionUsed" to used, "recordingMethod" to 3))
        }
        assertEquals(true, call("writeActivityIntensity", *interval(0, 10), "activityIntensityType" to 1))
        val stages = listOf(mapOf("stage" to "SLEEP_DEEP", "startTime" to ms(0), "endTime" to ms(60)))
        assertEquals(true, call("addSleepSession", *interval(0, 120), "title" to "Night", "stages" to stages))

        val pressure = records(BloodPressureRecord::class).single()
        assertEquals(listOf(120.0, 80.5), listOf(pressure.systolic.inMillimetersOfMercury, pressure.diastolic.inMillimetersOfMercury))
        val meal = records(NutritionRecord::class).single()
        // LUNCH is stored as meal type 2.
        assertEquals(listOf(650.0, 30.0, 20.0, 0.001, 0.01, "Pasta", 2),
            listOf(meal.energy!!.inKilocalories, meal.protein!!.inGrams, meal.totalFat!!.inGrams, meal.biotin!!.inGrams, meal.zinc!!.inGrams, meal.name, meal.mealType))
        assertEquals(listOf(0, 1, 2), records(SexualActivityRecord::class).map { it.protectionUsed })
        assertEquals(1, records(ActivityIntensityRecord::class).single().activityIntensityType)
        val night = records(SleepSessionRecord::class).single()
        assertEquals(listOf("Night", SleepSessionRecord.STAGE_TYPE_DEEP), listOf(night.title, night.stages.single().stage))
        // Failures answer false: a reversed meal, a sleep session without a recording method.
        assertEquals(false, call("insertMeal", *interval(20, 0)))
        assertEquals(false, call("addSleepSession", "startTime" to ms(0), "endTime" to ms(10)))
    }

    @Test
    fun deletesByRangeAndByIds() {
        (0L..3L).forEach { write("STEPS", 10 * it, 10 * it + 5, 100, "clientRecordId" to "c$it") }
        // Removes only c0: c1 starts exactly at minute 10, the range end, and survives.
        assertEquals(true, call("deleteRecords", "dataTypeKey" to "STEPS", "startTime" to ms(0), "endTime" to ms(10)))
        val ids = records(StepsRecord::class).map { it.metadata.id }
        // After the range delete ids[0] is c1's id, so one call removes c1 by record id and c3 by
        // client id, leaving c2.
        assertEquals(true, call("deleteRecordsByIds", "dataTypeKey" to "STEPS", "recordIds" to listOf(ids[0]), "clientRecordIds" to listOf("c3")))
        assertEquals(listOf("c2"), records(StepsRecord::class).map { it.metadata.clientRecordId })
        // A reversed range or an unknown type answers false instead of deleting.
        assertEquals(false, call("deleteRecords", "dataTypeKey" to "STEPS", "startTime" to ms(10), "endTime" to ms(0)))
        assertEquals(false, call("deleteRecords", "dataTypeKey" to "NOT_A_TYPE", "startTime" to ms(0), "endTime" to ms(10)))
    }

    @Test
    fun dataByUuidAndWorkoutRoute() {
        write("STEPS", 0, 5, 42)
        val id = records(StepsRecord::class).single().metadata.id
        // The STEPS value comes back as a long under the key value.
        assertEquals(42L, (call("getDataByUUID", "dataTypeKey" to "STEPS", "uuid" to id) as Map<*, *>)["value"])
        // An unknown id answers null rather than an error.
        assertNull(call("getDataByUUID", "dataTypeKey" to "STEPS", "uuid" to "no-such-id"))

        call("writeWorkoutData", "activityType" to "WALKING", *interval(0, 30))
        val walk = records(ExerciseSessionRecord::class).single().metadata.id
        // An empty point list still answers with the session uuid and leaves the session with a
        // NoData route.
        assertEquals(mapOf("uuid" to walk), call("finishWorkoutRoute", "uuid" to walk, "dataPoints" to emptyList<Any>()))
        assertTrue(records(ExerciseSessionRecord::class).single().exerciseRouteResult is ExerciseRouteResult.NoData)
        val points = listOf(mapOf("latitude" to 1.0, "longitude" to 2.0, "timestamp" to ms(1)), mapOf("latitude" to 1.5, "longitude" to 2.5, "timestamp" to ms(2), "altitude" to 30))
        // Altitude is optional per point; the second point carries it as an integer.
        assertEquals(mapOf("uuid" to walk), call("finishWorkoutRoute", "uuid" to walk, "dataPoints" to points, "clientRecordId" to "w"))
        // A route is read by the id of its session, with points kept in the order sent.
        val route = call("getDataByUUID", "dataTypeKey" to "WORKOUT_ROUTE", "uuid" to walk) as Map<*, *>
        assertEquals(listOf(1.0, 1.5), (route["route"] as List<*>).map { (it as Map<*, *>)["latitude"] })
        // A missing session comes back as a FlutterException with code ROUTE_ERROR.
        assertEquals("ROUTE_ERROR", (call("finishWorkoutRoute", "uuid" to "no-such-id", "dataPoints" to points) as FlutterException).code)
    }

    @Test
    fun stepTotalsAndAggregates() {
        write("STEPS", 0, 10, 300)
        write("STEPS", 70, 80, 200)
        // first() is the 300-step record from minute 0, so excluding it leaves 200.
        val excluded = records(StepsRecord::class).first().metadata.id
        assertEquals(500L, call("getTotalStepsInInterval", *interval(0, 120)))
        assertEquals(200L, call("getTotalStepsInInterval", *interval(0, 120), "excludedUuids" to listOf(excluded)))

        // interval is in seconds: 3600 gives hourly buckets from minute 0, so 300 lands in the
        // first hour and 200 in the second, both as doubles keyed by date_from.
        val hourly = call("getAggregateData", "dataTypeKey" to "STEPS", "interval" to 3600, *interval(0, 120)) as List<*>
        assertEquals(listOf(300.0 to ms(0), 200.0 to ms(60)), hourly.map { (it as Map<*, *>).let { b -> b["value"] to b["date_from"] } })
        call("addSleepSession", *interval(30, 90))
        // The session from minute 30 to 90 splits across the two hours, giving 30 minutes in each.
        val sleep = call("getAggregateData", "dataTypeKey" to "SLEEP_SESSION", "interval" to 3600, *interval(0, 120)) as List<*>
        assertEquals(listOf(30.0, 30.0), sleep.map { (it as Map<*, *>)["value"] })
        // An unknown type gives an empty list rather than false.
        assertEquals(emptyList<Any>(), call("getAggregateData", "dataTypeKey" to "NOT_A_TYPE", "interval" to 3600, *interval(0, 120)))
    }

    @Test
    fun changesAfterToken() {
        // Taken before any write, so both inserts below fall after it.
        val token = call("getChangesToken", "dataTypeKeys" to listOf("STEPS")) as String
        write("STEPS", 0, 5, 10)
        // Records inserted while acting as other.app are attributed to that package; switching
        // back makes later calls come from the plugin's own package again.
        client.actAs("other.app")
        runBlocking { client.insertRecords(listOf(StepsRecord(day, null, day.plusSeconds(60), null, 5, Metadata.manualEntry()))) }
        client.actAs(context.packageName)
        // includeSelf decides whether changes made under this app's own package are kept; sources
        // lists each change's source in order.
        fun sources(includeSelf: Boolean) = ((call("getChanges", "changesToken" to token, "includeSelf" to includeSelf) as Map<*, *>)["changes"] as List<*>)
            .map { (it as Map<*, *>)["source"] }
        assertEquals(listOf("other.app"), sources(false))
        assertEquals(listOf(context.packageName, "other.app"), sources(true))
        assertNull(call("getChanges", "changesToken" to ""))
    }

    @Test
    fun featuresPermissionsAndRevoke() {
        assertEquals(true, call("checkPermissionAsync", "feature" to HealthConnectFeatures.FEATURE_SKIN_TEMPERATURE))
        assertEquals(false, call("checkPermissionAsync", "feature" to HealthConnectFeatures.FEATURE_PLANNED_EXERCISE))
        // Types and permissions are paired by position.
        assertEquals(true, call("checkPermissions", "types" to listOf("STEPS", "WEIGHT"), "permissions" to listOf(2, 0)))
        assertEquals(true, call("revokeAllPermissions"))
        assertEquals(false, call("checkPermissions", "types" to listOf("STEPS"), "permissions" to listOf(0)))
        // After the revoke a read answers an empty map rather than failing.
        assertEquals(emptyMap<Any, Any>(), call("readAccessChecked", "dataTypeKey" to "STEPS", *interval(0, 60)))
    }
}
