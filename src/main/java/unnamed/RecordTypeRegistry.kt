/*
 * Maps the data type names used by the calls to Health Connect record classes, and turns read
 * records into plain maps. ReadRequest looks up its record class in HealthDataTypes.recordClasses.
 * The sleep stage, session and activity-name helpers derive their sets from AggregateTypes and
 * WorkoutTypes. RecordTypeRegistry.readRecords picks each record kind's value, builds the shared
 * keys with dataMap and adds per-kind extras. time and propertyOrNull read fields by reflection on
 * getter names, so one path serves both instant and interval records.
 */
package unnamed

import androidx.health.connect.client.feature.ExperimentalMindfulnessSessionApi
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ActivityIntensityRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SexualActivityRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.units.Mass
import java.time.Duration
import java.time.Instant
import kotlin.reflect.KClass

/** The data type names of the calls and the Health Connect record class each reads and writes. */
@OptIn(ExperimentalMindfulnessSessionApi::class)
object HealthDataTypes {
    /**
     * Both blood pressure names share BloodPressureRecord, and readRecords tells them apart by its
     * type argument; both workout names share ExerciseSessionRecord. Every name in
     * AggregateTypes.customTypes is added mapped to SleepSessionRecord. The map plus operator lets
     * the right side win, so a custom name equal to a listed one would take the sleep class.
     */
    val recordClasses: Map<String, KClass<out Record>> = mapOf(
        "HEART_RATE" to HeartRateRecord::class,
        "STEPS" to StepsRecord::class,
        "WEIGHT" to WeightRecord::class,
        "HEIGHT" to HeightRecord::class,
        "BODY_FAT_PERCENTAGE" to BodyFatRecord::class,
        "LEAN_BODY_MASS" to LeanBodyMassRecord::class,
        "BODY_TEMPERATURE" to BodyTemperatureRecord::class,
        "BLOOD_OXYGEN" to OxygenSaturationRecord::class,
        "BLOOD_GLUCOSE" to BloodGlucoseRecord::class,
        "BLOOD_PRESSURE_SYSTOLIC" to BloodPressureRecord::class,
        "BLOOD_PRESSURE_DIASTOLIC" to BloodPressureRecord::class,
        "RESTING_HEART_RATE" to RestingHeartRateRecord::class,
        "RESPIRATORY_RATE" to RespiratoryRateRecord::class,
        "HEART_RATE_VARIABILITY_RMSSD" to HeartRateVariabilityRmssdRecord::class,
        "DISTANCE_DELTA" to DistanceRecord::class,
        "ACTIVE_ENERGY_BURNED" to ActiveCaloriesBurnedRecord::class,
        "TOTAL_CALORIES_BURNED" to TotalCaloriesBurnedRecord::class,
        "FLIGHTS_CLIMBED" to FloorsClimbedRecord::class,
        "WATER" to HydrationRecord::class,
        "MINDFULNESS" to MindfulnessSessionRecord::class,
        "NUTRITION" to NutritionRecord::class,
        "SEXUAL_ACTIVITY" to SexualActivityRecord::class,
        "ACTIVITY_INTENSITY" to ActivityIntensityRecord::class,
        "WORKOUT" to ExerciseSessionRecord::class,
        "WORKOUT_ROUTE" to ExerciseSessionRecord::class,
    ) + AggregateTypes.customTypes.associateWith { SleepSessionRecord::class }
}

/** Sleep stage types: their maps are the stages of sleep sessions, which [DataMapper] gives. */
object SleepStageTypes {
    /**
     * The stage names are the keys of AggregateTypes.sleepStages, so a stage added there appears
     * here too.
     */
    val NAMES: Set<String> = AggregateTypes.sleepStages.keys
}

/** Types whose first page also gets the sessions that began before the read and reach into it. */
object SessionTypes {
    /**
     * The same set as the custom names that recordClasses maps to SleepSessionRecord.
     */
    val names: Set<String> = AggregateTypes.customTypes
}

/** Workout activity type numbers back to their names. */
object ActivityTypeMapper {
    /**
     * Inverts WorkoutTypes.typeMap from name-to-number into number-to-name; if two names share a
     * number, associate keeps the last one iterated.
     */
    private val names = WorkoutTypes.typeMap.entries.associate { (name, type) -> type to name }

    /**
     * Any number absent from the inverted map, such as one typeMap never lists, gives "OTHER".
     */
    @JvmStatic
    fun toName(type: Int): String = names[type] ?: "OTHER"
}

/** Turns records into the data maps the calls answer with. */
class RecordTypeRegistry {
    /** Samples in a series record: a heart-rate record counts its samples, any other record one. */
    fun sampleCount(record: Record): Int = (record.propertyOrNull("samples") as List<*>?)?.size ?: 1

    companion object {
        /** The series record classes (their kind is internal to the library). */
        val seriesTypes: Set<KClass<out Record>> = setOf(
            HeartRateRecord::class, SpeedRecord::class, PowerRecord::class,
            StepsCadenceRecord::class, CyclingPedalingCadenceRecord::class,
        )

        /**
         * The maps of one record read as [type]: one per sample for heart rate, else one, with the
         * value in the unit its write takes (kilograms, metres, kilocalories, litres, minutes...).
         */
        @OptIn(ExperimentalMindfulnessSessionApi::class)
        fun readRecords(registry: RecordTypeRegistry, record: Record?, type: String): List<Map<String, Any?>> {
            // Heart rate is handled first because each sample becomes its own map, with the sample
            // time as both start and end.
            if (record is HeartRateRecord) {
                return record.samples.map { dataMap(record, it.beatsPerMinute, it.time, it.time) }
            }
            // Every other listed kind yields one value in the unit its branch reads, and
            // NutritionRecord gives null when it has no energy. A kind not listed returns no maps
            // at all, and so does a null record, since it matches no branch. Any blood pressure
            // type other than the diastolic name gets the systolic value.
            val value: Any? = when (record) {
                is StepsRecord -> record.count
                is WeightRecord -> record.weight.inKilograms
                is HeightRecord -> record.height.inMeters
                is BodyFatRecord -> record.percentage.value
                is LeanBodyMassRecord -> record.mass.inKilograms
                is BodyTemperatureRecord -> record.temperature.inCelsius
                is OxygenSaturationRecord -> record.percentage.value
                is BloodGlucoseRecord -> record.level.inMilligramsPerDeciliter
                is BloodPressureRecord ->
                    if (type == "BLOOD_PRESSURE_DIASTOLIC") record.diastolic.inMillimetersOfMercury
                    else record.systolic.inMillimetersOfMercury
                is RestingHeartRateRecord -> record.beatsPerMinute
                is RespiratoryRateRecord -> record.rate
                is HeartRateVariabilityRmssdRecord -> record.heartRateVariabilityMillis
                is DistanceRecord -> record.distance.inMeters
                is ActiveCaloriesBurnedRecord -> record.energy.inKilocalories
                is TotalCaloriesBurnedRecord -> record.energy.inKilocalories
                is FloorsClimbedRecord -> record.floors
                is HydrationRecord -> record.volume.inLiters
                is NutritionRecord -> record.energy?.inKilocalories
                is SexualActivityRecord -> record.protectionUsed
                is ActivityIntensityRecord -> record.activityIntensityType
                is MindfulnessSessionRecord, is SleepSessionRecord, is ExerciseSessionRecord -> minutes(record)
                else -> return emptyList()
            }
            // Start and end come from the startTime and endTime getters when the record has them,
            // otherwise both from its time. An instant record such as weight therefore gets
            // date_from equal to date_to.
            val map = dataMap(record, value, time(record, "startTime"), time(record, "endTime"))
            // Kinds not listed here keep only the common keys.
            when (record) {
                is MindfulnessSessionRecord -> map += mapOf("title" to record.title, "notes" to record.notes, "mindfulness_session_type" to record.mindfulnessSessionType)
                is SleepSessionRecord -> map += mapOf("title" to record.title, "notes" to record.notes)
                is NutritionRecord -> {
                    map["name"] = record.name
                    map["meal_type"] = record.mealType
                    // Each nutrient the record holds, in grams, under its property name.
                    map["nutrients"] = record.javaClass.methods.filter { it.returnType == Mass::class.java && it.parameterCount == 0 }
                        .mapNotNull { m -> (m.invoke(record) as Mass?)?.let { m.name.removePrefix("get").replaceFirstChar(Char::lowercaseChar) to it.inGrams } }
                        .toMap()
                }
            }
            // Here the list always holds one map; only the heart-rate branch returns several.
            return listOf(map)
        }

        /** The keys every record map has; the times are epoch milliseconds. */
        fun dataMap(record: Record, value: Any?, from: Instant, to: Instant): MutableMap<String, Any?> {
            // source_id and source_name both carry the origin's package name; device_model is null
            // when the record has no device.
            val metadata = record.metadata
            // A linked map keeps the keys in this order and stays mutable, so readRecords can add
            // kind-specific keys to it.
            return linkedMapOf(
                "uuid" to metadata.id,
                "value" to value,
                "date_from" to from.toEpochMilli(),
                "date_to" to to.toEpochMilli(),
                "source_id" to metadata.dataOrigin.packageName,
                "source_name" to metadata.dataOrigin.packageName,
                "device_model" to metadata.device?.model,
                "recording_method" to metadata.recordingMethod,
                "client_record_id" to metadata.clientRecordId,
            )
        }

        /**
         * Gives the duration in fractional minutes: a 90-second session gives 90000 / 60000.0 =
         * 1.5.
         */
        fun minutes(record: Record): Double =
            Duration.between(time(record, "startTime"), time(record, "endTime")).toMillis() / 60000.0

        /** An instant record's time, or an interval record's start or end time (the kinds are internal to the library). */
        fun time(record: Record, name: String): Instant = (record.propertyOrNull(name) ?: record.propertyOrNull("time")) as Instant

        /**
         * Finds a public no-argument getter named "get" plus the capitalized name, so startTime
         * becomes getStartTime, and calls it. It returns null when no such getter exists, which is
         * what makes time fall back to the time getter.
         */
        private fun Any.propertyOrNull(name: String): Any? =
            javaClass.methods.find { it.name == "get" + name.replaceFirstChar(Char::uppercaseChar) && it.parameterCount == 0 }?.invoke(this)
    }
}
