/*
 * Drives HealthConnectPlugin through its method channel as the engine does. Each test fills
 * HealthConnectStandIn with records and granted permissions, then attaches the plugin. It calls
 * readAccessChecked or syncWorkouts with argument maps and checks the maps and lists that come
 * back. Times are minutes after the start of one day, sent as epoch milliseconds. Two further
 * tests use HealthPlugin directly, one for mapping a record to data and one for audio focus.
 */
package unnamed

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.StandInMessenger
import java.time.Instant
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthReadTest {
    private val context = RuntimeEnvironment.getApplication()
    private val day = Instant.parse("2024-01-01T00:00:00Z")

    private fun at(minutes: Long) = day.plusSeconds(minutes * 60)
    private fun ms(minutes: Long) = at(minutes).toEpochMilli()
    private fun read(type: KClass<out Record>) = HealthPermission.getReadPermission(type)
    /**
     * Builds a client for this app's package holding only the listed permissions.
     */
    private fun standIn(vararg granted: String) = HealthConnectStandIn(context.packageName, granted.toSet(), emptySet())

    /** The plugin attached as the engine attaches it; calls wait for its reply. */
    private fun attach(client: HealthConnectClient) = StandInMessenger(10_000).also {
        HealthConnectPlugin(client).onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, it))
    }

    /**
     * Every call goes to the flutter_health channel with named arguments in one map.
     */
    private fun StandInMessenger.call(method: String, vararg args: Pair<String, Any?>) = invokeMethod("flutter_health", method, mapOf(*args))

    /**
     * Reads the whole day, minute 0 to 1440, plus any extra arguments given.
     */
    private fun StandInMessenger.read(type: String, vararg args: Pair<String, Any?>) =
        call("readAccessChecked", "dataTypeKey" to type, "startTime" to ms(0), "endTime" to ms(1440), *args) as Map<*, *>

    /**
     * Pulls one field from each item in a page's data list.
     */
    private fun values(page: Map<*, *>, key: String = "value") = (page["data"] as List<*>).map { (it as Map<*, *>)[key] }

    private fun heartRate(start: Instant, end: Instant, bpm: Long) =
        HeartRateRecord(start, null, end, null, listOf(HeartRateRecord.Sample(start, bpm)), Metadata.manualEntry())

    @Test
    fun pagedReadWithOwnRecordsFallbackAndErrors() = runBlocking {
        val client = standIn(read(StepsRecord::class), HealthPermission.getWritePermission(WeightRecord::class))
        client.insertRecords(
            listOf(100L, 200L, 300L).mapIndexed { i, n -> StepsRecord(at(60L * i), null, at(60L * i + 30), null, n, Metadata.manualEntry()) } +
                WeightRecord(at(10), null, Mass.kilograms(70.0), Metadata.manualEntry()),
        )
        // A weight written while acting as another app lets the fallback read show that it is left
        // out.
        client.actAs("other.app")
        client.insertRecords(listOf(WeightRecord(at(20), null, Mass.kilograms(90.0), Metadata.manualEntry())))
        client.actAs(context.packageName)
        val messenger = attach(client)

        val first = messenger.read("STEPS", "limit" to 2)
        assertEquals(listOf(100L, 200L), values(first))
        // Passing the token back gives the third record and no further token.
        val rest = messenger.read("STEPS", "limit" to 2, "pageToken" to first["nextPageToken"])
        assertEquals(listOf(listOf(300L), null), listOf(values(rest), rest["nextPageToken"]))
        // With only the permission to write weights, the read falls back to this app's own.
        val own = messenger.read("WEIGHT")
        // Only this app's 70.0 comes back, flagged by permissionDenied; the 90.0 from other.app is
        // left out.
        assertEquals(listOf(listOf(70.0), true), listOf(values(own), own["permissionDenied"]))
        // With no height permission at all, not even write, the result is an empty map.
        assertEquals(emptyMap<Any, Any>(), messenger.read("HEIGHT"))

        // An end before the start is answered with a FlutterException instead of a read.
        val reversed = messenger.call("readAccessChecked", "dataTypeKey" to "STEPS", "startTime" to ms(10), "endTime" to ms(0)) as FlutterException
        assertEquals(listOf("INVALID_ARGUMENT", "end time needs be after start time"), listOf(reversed.code, reversed.message))
    }

    @Test
    fun heartRateSlicedPagesWithRecordBegunBefore() = runBlocking {
        val client = standIn(read(HeartRateRecord::class))
        // A sample every half hour of the day, and a record begun an hour before the day that reaches into it.
        client.insertRecords((0L until 48L).map { heartRate(at(30 * it + 1), at(30 * it + 2), 60 + it) } + heartRate(at(-60), at(10), 55))
        val messenger = attach(client)

        val pages = ArrayList<Map<*, *>>()
        do {
            // Loops until a page comes back without a token, passing each token back; the first
            // call sends null.
            pages += messenger.read("HEART_RATE", "limit" to 16, "pageToken" to pages.lastOrNull()?.get("nextPageToken"))
        } while (pages.last()["nextPageToken"] != null)
        // Three slices of 16 samples; the tokens carry the planned slices and parse back.
        assertEquals(listOf("v2", "v2", null), pages.map { (it["nextPageToken"] as String?)?.take(2) })
        // Values come in order: the first 16 half-hourly samples, then the early record's 55, then
        // the remaining 32. The early record is returned even though its sample lies before the
        // read's start.
        assertEquals((60L..75L) + 55L + (76L..107L), pages.flatMap { values(it) })
    }

    @Test
    fun workoutsAndRoutes() = runBlocking {
        val client = standIn(read(ExerciseSessionRecord::class))
        val route = ExerciseRoute(listOf(ExerciseRoute.Location(at(2), 1.0, 2.0), ExerciseRoute.Location(at(8), 1.5, 2.5, altitude = Length.meters(30.0))))
        // Reflection finds the twelve-argument constructor taking an ExerciseRouteResult, so a
        // session can carry ConsentRequired.
        val consentRequired = ExerciseSessionRecord::class.java.constructors.first { it.parameterTypes.contains(ExerciseRouteResult::class.java) && it.parameterCount == 12 }
            .newInstance(at(20), null, at(30), null, Metadata.manualEntry(), 79, null, null, emptyList<Any>(), emptyList<Any>(), ExerciseRouteResult.ConsentRequired(), null)
        val ids = client.insertRecords(
            listOf(
                ExerciseSessionRecord(at(0), null, at(10), null, Metadata.manualEntry(), 56, exerciseRoute = route),
                consentRequired as ExerciseSessionRecord,
                ExerciseSessionRecord(at(40), null, at(50), null, Metadata.manualEntry(), 56),
            ),
        ).recordIdsList
        val messenger = attach(client)

        @Suppress("UNCHECKED_CAST")
        val synced = messenger.call("syncWorkouts", "startTime" to ms(0), "endTime" to ms(1440)) as List<Map<*, *>>
        // A route map with its points, a summary of the route that needs consent; the session without a route adds none.
        assertEquals(listOf(ids[0], ids[1]), synced.map { it["uuid"] })
        // A session with a route takes its dates from the first and last route points, minutes 2
        // and 8, not from the session's 0 and 10.
        assertEquals(listOf(ms(2), ms(8)), listOf(synced[0]["date_from"], synced[0]["date_to"]))
        // A point maps to latitude, longitude, a timestamp in epoch milliseconds and altitude in
        // metres.
        assertEquals(mapOf("latitude" to 1.5, "longitude" to 2.5, "timestamp" to ms(8), "altitude" to 30.0), (synced[0]["route"] as List<*>)[1])
        // The session needing consent yields a summary flagged route_requires_consent.
        assertEquals(listOf("WALKING", true), (synced[1]["metadata"] as Map<*, *>).let { listOf(it["workout_activity_type"], it["route_requires_consent"]) })
        // Reading WORKOUT_ROUTE gives the same list as syncWorkouts.
        assertEquals(synced, messenger.read("WORKOUT_ROUTE")["data"])
        // excludedUuids drops sessions by record id.
        val excluded = messenger.call("syncWorkouts", "startTime" to ms(0), "endTime" to ms(1440), "excludedUuids" to listOf(ids[0])) as List<*>
        assertEquals(listOf(ids[1]), excluded.map { (it as Map<*, *>)["uuid"] })
        // A limit keeps the newest sessions.
        val newest = messenger.call("syncWorkouts", "startTime" to ms(0), "endTime" to ms(1440), "limit" to 2) as List<*>
        // The two newest sessions are ids[2] and ids[1], and ids[2] has no route, so only ids[1]
        // is returned.
        assertEquals(listOf(ids[1]), newest.map { (it as Map<*, *>)["uuid"] })
    }

    @Test
    fun workoutTotalsOnlyWithPermission() = runBlocking {
        val client = standIn(read(ExerciseSessionRecord::class), read(StepsRecord::class))
        client.insertRecords(
            listOf(
                ExerciseSessionRecord(at(0), null, at(60), null, Metadata.manualEntry(), 56, "Morning run"),
                StepsRecord(at(10), null, at(20), null, 1200, Metadata.manualEntry()),
                DistanceRecord(at(10), null, at(20), null, Length.meters(900.0), Metadata.manualEntry()),
            ),
        )
        val workout = (attach(client).read("WORKOUT")["data"] as List<*>).single() as Map<*, *>
        // Steps are totalled because their read permission is granted; distance has none, so
        // totalDistance is null. The value 60.0 matches the session's sixty minutes.
        assertEquals(listOf("RUNNING", "Morning run", 60.0, 1200L, null), listOf("workoutActivityType", "title", "value", "totalSteps", "totalDistance").map { workout[it] })
    }

    @Test
    fun recordToDataMap() = runBlocking {
        val client = standIn()
        val id = client.insertRecords(listOf(StepsRecord(at(0), null, at(30), null, 250, Metadata.manualEntry("steps-1", 2)))).recordIdsList[0]
        // The store property is cast back to HealthPlugin to reach readRecords.
        val plugin = HealthPlugin(client, this, context, RecordTypeRegistry()).store as HealthPlugin
        val map = plugin.readRecords(client.readRecord(StepsRecord::class, id).record, "STEPS") as Map<*, *>
        // The map holds the record id as uuid, the count as value, both times in epoch
        // milliseconds and the client record id from metadata.
        assertEquals(listOf(id, 250L, ms(0), ms(30), "steps-1"), listOf("uuid", "value", "date_from", "date_to", "client_record_id").map { map[it] })
    }

    @Test
    fun audioFocus() {
        val lost = ArrayList<Boolean>()
        var gained = 0
        val attributes = listOf(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MUSIC)
        // The first callback counts gains and the second collects the flag given with each loss.
        val player = HealthPlugin(AudioHolder(SessionConfig(AudioManager.AUDIOFOCUS_GAIN, attributes[0], attributes[1]), AudioService(context)), { gained++ }, { lost += it })
        val request = player.focusRequest as AudioFocusRequest
        assertEquals(AudioAttributes.USAGE_MEDIA, request.audioAttributes.usage)
        // Three losses and one gain are sent; the result is two loss callbacks, true then false,
        // and one gain, so one of the losses produces no callback.
        listOf(-2, -1, 1, -3).forEach { request.onAudioFocusChangeListener!!.onAudioFocusChange(it) }
        assertEquals(listOf(listOf(true, false), 1), listOf(lost, gained))
        player.abandonAudioFocus()
        // Abandoning hands the same request object that was built to the AudioManager.
        assertSame(request, shadowOf(context.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest)
        // A gain of 0 builds no request, and abandoning it does nothing.
        assertNull(HealthPlugin(AudioHolder(SessionConfig(0, attributes[0], attributes[1]), AudioService(context)), {}, {}).apply { abandonAudioFocus() }.focusRequest)
    }
}
