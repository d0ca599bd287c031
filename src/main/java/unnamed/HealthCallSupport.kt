package unnamed

import android.util.Log
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.units.Length
import io.flutter.plugin.common.MethodCall
import java.time.Instant
import kotlin.reflect.KClass

/** Reads the arguments of a method call; a missing required one throws IllegalArgumentException. */
object MapHelper {
    fun requireString(call: MethodCall, key: String): String =
        call.argument<String>(key) ?: throw IllegalArgumentException("Argument '$key' is required")

    /** Any number is taken, as the codec gives an Integer or a Long. */
    fun requireLong(call: MethodCall, key: String): Long =
        (call.argument<Number>(key) ?: throw IllegalArgumentException("Argument '$key' is required")).toLong()

    fun optString(call: MethodCall, key: String): String? = call.argument<String>(key)

    /** The ids of records left out of a total; none when the argument is absent. */
    fun stringList(call: MethodCall): List<String> = call.argument<List<String>>("excludedUuids") ?: emptyList()
}

/** The record class of a data type name; an unknown name throws IllegalArgumentException. */
fun String.toRecordClass(): KClass<out Record> =
    HealthDataTypes.recordClasses[this] ?: throw IllegalArgumentException("Unsupported record type $this")

fun MethodCall.stringArgument(key: String): String = MapHelper.requireString(this, key)

object ErrorReporter {
    fun logError(what: String, e: Throwable) = ExceptionUtils.logError(what, e)
}

object ExceptionUtils {
    fun logError(what: String, e: Throwable) {
        Log.e("FLUTTER_HEALTH::ERROR", "[Health Connect] There was an error adding $what")
        Log.e("FLUTTER_HEALTH::ERROR", e.message ?: "unknown error")
        Log.e("FLUTTER_HEALTH::ERROR", e.stackTraceToString())
    }

    /**
     * The sleep session of the call: startTime, endTime (ms), optional title and notes, and stages,
     * each {stage: a sleep type name such as SLEEP_DEEP, startTime, endTime}.
     */
    fun sleepSessionRecord(call: MethodCall): SleepSessionRecord {
        val stages = call.argument<List<Map<String, Any?>>>("stages").orEmpty().map {
            SleepSessionRecord.Stage(
                Instant.ofEpochMilli((it["startTime"] as Number).toLong()),
                Instant.ofEpochMilli((it["endTime"] as Number).toLong()),
                AggregateTypes.sleepStages[it["stage"]] ?: SleepSessionRecord.STAGE_TYPE_UNKNOWN,
            )
        }
        return SleepSessionRecord(
            Instant.ofEpochMilli(MapHelper.requireLong(call, "startTime")), null,
            Instant.ofEpochMilli(MapHelper.requireLong(call, "endTime")), null,
            MetadataFactory.buildMetadata(call),
            call.argument<String>("title"), call.argument<String>("notes"), stages,
        )
    }

    /** One bucket of an aggregate: its value, its interval in ms and the apps that gave records. */
    fun aggregateEntry(value: Double, start: Instant, end: Instant, apps: List<String>): Map<String, Any> = mapOf(
        "value" to value,
        "date_from" to start.toEpochMilli(),
        "date_to" to end.toEpochMilli(),
        "contributing_apps" to apps,
    )
}

/** A route point {latitude, longitude, timestamp (ms), optional altitude and accuracies in metres}. */
fun mapLocationsToWaypoint(point: Any?): ExerciseRoute.Location {
    val map = point as Map<*, *>
    fun metres(key: String) = (map[key] as Number?)?.let { Length.meters(it.toDouble()) }
    return ExerciseRoute.Location(
        Instant.ofEpochMilli((map["timestamp"] as Number).toLong()),
        (map["latitude"] as Number).toDouble(),
        (map["longitude"] as Number).toDouble(),
        metres("horizontalAccuracy"),
        metres("verticalAccuracy"),
        metres("altitude"),
    )
}

fun reportUnexpectedEntry() {
    Log.w("FLUTTER_HEALTH", "Unexpected entry; it is skipped")
}
