/*
 * Checks the time order of written records and builds the single Health Connect record that one
 * write's type name and numeric value describe. Types in intervalTypes are built with both start
 * and end; the other types are instants at the start time, except HEART_RATE, which spans start to
 * end with one sample at start. buildRecord does not call validate itself, and value ranges are
 * left to the record constructors, which throw on values they refuse.
 */
package unnamed

import androidx.health.connect.client.feature.ExperimentalMindfulnessSessionApi
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.Volume
import java.time.Instant

/** The interval check of written records, and the records that writeData builds from one value. */
@OptIn(ExperimentalMindfulnessSessionApi::class)
object IntervalValidator {
    /** The writeData types whose records span an interval. */
    val intervalTypes: Set<String> = setOf(
        "STEPS", "DISTANCE_DELTA", "ACTIVE_ENERGY_BURNED", "TOTAL_CALORIES_BURNED",
        "FLIGHTS_CLIMBED", "WATER", "MINDFULNESS",
    )

    /** Throws IllegalArgumentException unless start is before end. */
    @JvmStatic
    fun validate(start: Instant, end: Instant) {
        // isBefore is strict, so equal times fail: start and end both 1000 ms throws. The message
        // lambda runs only when the check fails.
        require(start.isBefore(end)) { "end time needs be after start time" }
    }

    /**
     * The record of type holding value: instant types take the start time. Units are those of the
     * names: kilograms, metres, percent, degrees Celsius, mg/dL, beats per minute, kilocalories,
     * litres. Null for a type that writeData does not write; a value the record refuses throws
     * IllegalArgumentException.
     */
    fun buildRecord(
        type: String, start: Long, end: Long, value: Double, metadata: Metadata,
        mindfulnessSessionType: String?, title: String?, notes: String?,
    ): Record? {
        // start and end are epoch milliseconds; both are converted before the type is examined,
        // even though instant types use only this one.
        val time = Instant.ofEpochMilli(start)
        // Read only by the interval branches and HEART_RATE, so for instant types the end value
        // has no effect on the record.
        val endTime = Instant.ofEpochMilli(end)
        // Every zone offset is passed as null. Values taken with toLong are truncated:
        // RESTING_HEART_RATE 72.9 becomes 72 bpm and STEPS 100.7 becomes 100, while
        // FLIGHTS_CLIMBED keeps the Double. For MINDFULNESS a null or unlisted session type name
        // falls back to the unknown type. Any type name not matched here gives null.
        return when (type) {
            "WEIGHT" -> WeightRecord(time, null, Mass.kilograms(value), metadata)
            "HEIGHT" -> HeightRecord(time, null, Length.meters(value), metadata)
            "BODY_FAT_PERCENTAGE" -> BodyFatRecord(time, null, Percentage(value), metadata)
            "LEAN_BODY_MASS" -> LeanBodyMassRecord(time, null, Mass.kilograms(value), metadata)
            "BODY_TEMPERATURE" -> BodyTemperatureRecord(time, null, metadata, Temperature.celsius(value))
            "BLOOD_OXYGEN" -> OxygenSaturationRecord(time, null, Percentage(value), metadata)
            "BLOOD_GLUCOSE" -> BloodGlucoseRecord(time, null, metadata, BloodGlucose.milligramsPerDeciliter(value))
            "RESTING_HEART_RATE" -> RestingHeartRateRecord(time, null, value.toLong(), metadata)
            "RESPIRATORY_RATE" -> RespiratoryRateRecord(time, null, value, metadata)
            "HEART_RATE_VARIABILITY_RMSSD" -> HeartRateVariabilityRmssdRecord(time, null, value, metadata)
            "HEART_RATE" -> HeartRateRecord(
                time, null, endTime, null, listOf(HeartRateRecord.Sample(time, value.toLong())), metadata,
            )
            "STEPS" -> StepsRecord(time, null, endTime, null, value.toLong(), metadata)
            "DISTANCE_DELTA" -> DistanceRecord(time, null, endTime, null, Length.meters(value), metadata)
            "ACTIVE_ENERGY_BURNED" -> ActiveCaloriesBurnedRecord(time, null, endTime, null, Energy.kilocalories(value), metadata)
            "TOTAL_CALORIES_BURNED" -> TotalCaloriesBurnedRecord(time, null, endTime, null, Energy.kilocalories(value), metadata)
            "FLIGHTS_CLIMBED" -> FloorsClimbedRecord(time, null, endTime, null, value, metadata)
            "WATER" -> HydrationRecord(time, null, endTime, null, Volume.liters(value), metadata)
            "MINDFULNESS" -> MindfulnessSessionRecord(
                time, null, endTime, null, metadata, mindfulnessTypes[mindfulnessSessionType] ?: MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_UNKNOWN, title, notes,
            )
            else -> null
        }
    }

    /** Mindfulness session type names; any other name is an unknown type (0). */
    private val mindfulnessTypes = mapOf(
        "meditation" to MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_MEDITATION,
        "breathing" to MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_BREATHING,
        "music" to MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_MUSIC,
        "movement" to MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_MOVEMENT,
        "unguided" to MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_UNGUIDED,
    )
}
