/*
 * Tests helpers that map failures to channel error codes, walk cause chains and report errors on a
 * MethodChannel.Result. Others retry record reads on FakeHealthConnectClient, flatten a Location
 * into a map and check how an activity was launched. The rest convert between Health Connect
 * client types and android.health.connect platform types. ExportedActivity exists so the launch
 * test can register an exported activity with the package manager.
 */
package unnamed

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.ActivityInfo
import android.health.connect.HealthConnectException
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.TimeInstantRangeFilter
import android.location.Location
import android.os.Bundle
import android.os.RemoteException
import androidx.health.connect.client.feature.ExperimentalMindfulnessSessionApi
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.stubs.stub
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Power
import androidx.health.connect.client.units.Velocity
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Registered as exported by the launch test.
 */
class ExportedActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class HealthUtilsTest {
    @Test
    fun errorCodeForAndCauses() {
        // Message rules look through causes: a wrapped cursor-size error or an OutOfMemoryError
        // gives DATA_TOO_LARGE, and the code 5 does not override it.
        assertEquals("DATA_TOO_LARGE", errorCodeFor(RuntimeException(IllegalStateException("Too many records in the cursor")), 5))
        assertEquals("DATA_TOO_LARGE", errorCodeFor(RuntimeException(OutOfMemoryError()), null))
        assertEquals("NOT_SUPPORTED", errorCodeFor(RuntimeException(IllegalArgumentException("Unsupported record type X")), null))
        // Quota text on a cause wins over the outer SecurityException.
        assertEquals("RATE_LIMIT_EXCEEDED", errorCodeFor(SecurityException("x", RuntimeException("API Quota Exceeded")), null))
        // Without a message rule only the outer type counts.
        assertEquals("UNAVAILABLE", errorCodeFor(IOException(SecurityException()), null))
        assertEquals("PERMISSION_DENIED", errorCodeFor(SecurityException(), null))
        assertEquals("HEALTH_ERROR", errorCodeFor(RuntimeException(), null))
        // A non-null code overrides the exception type: 7 gives RATE_LIMIT_EXCEEDED, while 0 gives
        // HEALTH_ERROR instead of PERMISSION_DENIED.
        assertEquals("RATE_LIMIT_EXCEEDED", errorCodeFor(SecurityException(), 7))
        assertEquals("HEALTH_ERROR", errorCodeFor(SecurityException(), 0))

        val first = RuntimeException("a")
        val second = RuntimeException("b", first)
        // first and second now name each other as causes; collectCauses stops at the repeat and
        // lists each once.
        first.initCause(second)
        assertEquals(listOf(first, second), collectCauses(first))
        var deep: Throwable = RuntimeException()
        repeat(15) { deep = RuntimeException(deep) }
        // Sixteen nested exceptions are cut to ten.
        assertEquals(10, collectCauses(deep).size)
    }

    @Test
    fun reportError() {
        val replies = ArrayList<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(value: Any?) { replies.add(value) }
            override fun error(code: String, message: String?, details: Any?) { replies.add(listOf(code, message, details)) }
            override fun notImplemented() {}
        }
        // Details name the exception class and the Health Connect code, null when none is found.
        result.reportError(SecurityException("denied"), "getChanges")
        val details = mapOf("exception" to "java.lang.SecurityException", "healthConnectErrorCode" to null)
        assertEquals(listOf(listOf("PERMISSION_DENIED", "denied", details)), replies)
        replies.clear()
        // Code 7 is found on the cause and gives RATE_LIMIT_EXCEEDED, while the message stays the
        // outer one.
        result.reportError(IllegalStateException("wrapped", HealthConnectException(7, "slow")), "readRecords")
        val codeDetails = mapOf("exception" to "java.lang.IllegalStateException", "healthConnectErrorCode" to 7)
        assertEquals(listOf(listOf("RATE_LIMIT_EXCEEDED", "wrapped", codeDetails)), replies)
        // Cancellation is rethrown rather than reported.
        assertThrows(CancellationException::class.java) { result.reportError(CancellationException("stop"), "getChanges") }
    }

    @Test
    fun readRecordsWithRetry() = runBlocking {
        val client = FakeHealthConnectClient()
        val start = Instant.parse("2024-01-01T00:00:00Z")
        val steps = (0..2).map {
            StepsRecord(start.plusSeconds(60L * it), null, start.plusSeconds(60L * it + 30), null, 10L + it, Metadata.manualEntry())
        }
        client.insertRecords(steps)
        val request = ReadRecordsRequest(StepsRecord::class, TimeRangeFilter.after(start), pageSize = 2)
        fun counts(result: ReadResult) = listOf(result.records.map { (it as StepsRecord).count }, result.pageToken, result.pageCount)

        client.overrides.readRecords = stub<ReadRecordsResponse<*>>(listOf(ReadRecordsResponse(steps.take(1), "1")))
        // With false, one read is made and its token is returned.
        assertEquals(listOf(listOf(10L), "1", 1), counts(client.readRecordsWithRetry(request, 35, false)))
        client.overrides.readRecords = stub<ReadRecordsResponse<*>>(listOf(ReadRecordsResponse(steps.take(1), "1")))
        // With true, reading goes on until no token remains, giving all three records over two
        // pages.
        assertEquals(listOf(listOf(10L, 11L, 12L), null, 2), counts(client.readRecordsWithRetry(request, 35, true)))
        client.overrides.readRecords = stub<ReadRecordsResponse<*>>(listOf(ReadRecordsResponse(emptyList<StepsRecord>(), "0")))
        // An empty first page is not the result: reading moves on and gives 10 and 11 with token
        // 2, counting two pages.
        val afterEmpty = client.readRecordsWithRetry(request, 35, false)
        assertEquals(listOf(listOf(10L, 11L), "2", 2), counts(afterEmpty))
        assertFalse(afterEmpty.overfetched)
    }

    @Test
    fun locationToMap() {
        assertNull(locationToMap(null))
        val plain = Location("gps").apply { latitude = 1.0; longitude = 2.0; time = 3L }
        // A plain location gives only these four keys, with is_mocked false.
        assertEquals(mapOf("latitude" to 1.0, "longitude" to 2.0, "timestamp" to 3L, "is_mocked" to false), locationToMap(plain))
        val full = Location(plain).apply {
            altitude = 5.0
            speed = 2f
            verticalAccuracyMeters = 0.5f
            extras = Bundle().apply {
                putDouble("geolocator_mslAltitude", 8.0)
                putFloat("vVel", 1.25f)
                putDouble("verticalSpeedAccuracy", -1.0)
            }
        }
        val map = locationToMap(full)!!
        // geolocator_mslAltitude in extras replaces altitude 5.0 with 8.0, vertical accuracy
        // becomes altitude_accuracy, speed becomes a double and vVel becomes vertical_speed.
        assertEquals(listOf(8.0, 0.5f, 2.0, 1.25), listOf(map["altitude"], map["altitude_accuracy"], map["speed"], map["vertical_speed"]))
        // The negative verticalSpeedAccuracy yields no vertical_speed_accuracy key, and no heading
        // key appears.
        assertFalse(map.containsKey("vertical_speed_accuracy") || map.containsKey("heading"))
    }

    @Test
    fun launchChecks() {
        val app = RuntimeEnvironment.getApplication()
        val internal = Robolectric.buildActivity(Activity::class.java, Intent().putExtra("key", "value")).get()
        // The plain activity counts as launched internally, so its extra is readable.
        assertTrue(internal.isLaunchedInternally())
        assertEquals("value", internal.getIntentExtra("key"))
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ExportedActivity::class.java.name; packageName = app.packageName; exported = true },
        )
        val external = Robolectric.buildActivity(ExportedActivity::class.java, Intent().putExtra("key", "value")).get()
        // Once registered as exported, the activity no longer counts as internal and
        // getIntentExtra returns null.
        assertFalse(external.isLaunchedInternally())
        assertNull(external.getIntentExtra("key"))
        val options = ActivityOptions.makeBasic().apply { disableShareIdentity() }
        // disableShareIdentity leaves identity sharing off on the options.
        assertFalse(options.isShareIdentityEnabled)
    }

    @Test
    @OptIn(ExperimentalMindfulnessSessionApi::class)
    fun conversions() {
        val metadata = RecordMetadata(
            Metadata.RECORDING_METHOD_MANUAL_ENTRY, "id-1", DataOrigin("app.pkg"), Instant.ofEpochMilli(5000), "client-1", 2L,
            Device(Device.TYPE_WATCH, "Maker", "M1"),
        )
        // Metadata goes to the platform type and back unchanged, device type included.
        val platform = metadata.toPlatformMetadata()
        assertEquals(android.health.connect.datatypes.Device.DEVICE_TYPE_WATCH, platform.device.type)
        assertEquals(metadata, platform.toRecordMetadata())
        // A null device stays null across the round trip.
        assertNull(metadata.copy(device = null).toPlatformMetadata().toRecordMetadata().device)

        assertEquals(1500.0, android.health.connect.datatypes.units.Mass.fromGrams(1500.0).toHealthMass().inGrams, 0.0)
        // A mass of Double.MIN_VALUE grams converts to null instead of a mass.
        assertNull(android.health.connect.datatypes.units.Mass.fromGrams(Double.MIN_VALUE).toHealthMassOrNull())
        // 0.07 kg becomes 70 g.
        assertEquals(70.0, Mass.kilograms(0.07).toPlatformMass().inGrams, 1e-9)
        assertEquals(250.0, android.health.connect.datatypes.units.Energy.fromCalories(250.0).toHealthEnergy().inCalories, 1e-9)
        assertEquals(250.0, Energy.calories(250.0).toPlatformEnergy().inCalories, 1e-9)
        assertEquals(3.0, Length.meters(3.0).toPlatformLength().inMeters, 0.0)
        assertEquals(40.0, Power.watts(40.0).toPlatformPower().inWatts, 0.0)
        assertEquals(2.5, Velocity.metersPerSecond(2.5).toPlatformVelocity().inMetersPerSecond, 0.0)

        // Instant ranges become a TimeInstantRangeFilter, and local-time ranges a
        // LocalTimeRangeFilter with the same bounds.
        val instants = TimeRangeFilter.between(Instant.ofEpochSecond(10), Instant.ofEpochSecond(20)).toPlatformTimeRangeFilter()
        assertEquals(Instant.ofEpochSecond(20), (instants as TimeInstantRangeFilter).endTime)
        val morning = LocalDateTime.of(2024, 1, 1, 7, 0)
        val local = TimeRangeFilter.between(morning, morning.plusMinutes(150)).toPlatformTimeRangeFilter() as LocalTimeRangeFilter
        assertEquals(morning, local.startTime)
        assertEquals(morning.plusMinutes(150), local.endTime)

        assertEquals(android.health.connect.datatypes.StepsRecord.STEPS_COUNT_TOTAL, StepsRecord.COUNT_TOTAL.toAggregationType())
        // An aggregate with no platform mapping throws IllegalArgumentException naming the type.
        val unknown = assertThrows(IllegalArgumentException::class.java) { MindfulnessSessionRecord.MINDFULNESS_DURATION_TOTAL.toAggregationType() }
        assertTrue(unknown.message!!.startsWith("Unsupported aggregation type "))

        // Codes 3 to 7 map in order to IllegalArgumentException, IOException, SecurityException,
        // RemoteException and IllegalStateException.
        val types = (3..7).map { HealthConnectException(it, "failed").toStandardException() }
        assertEquals(
            listOf(IllegalArgumentException::class, IOException::class, SecurityException::class, RemoteException::class, IllegalStateException::class),
            types.map { it::class },
        )
        // The RemoteException keeps the message but carries no cause.
        assertEquals(listOf("failed", null), listOf(types[3].message, types[3].cause))
    }
}
