/*
 * Pairs each Jetpack Health Connect AggregateMetric with the android.health.connect
 * AggregationType for the same aggregate. There is one read-only map per kind of value the metric
 * yields: plain doubles, durations, longs, energy, kilograms, lengths, nutrient masses, power,
 * pressure, speed, volume and temperature deltas; the percentage map is empty. A metric is a key
 * only in the map for its value type, so get on any other map gives null. All maps are built
 * together the first time the object is used, as a Kotlin object initializes on first access.
 * Order inside a map does not affect lookups by key.
 */
package unnamed

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.WheelchairPushesRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord as PlatformActiveCalories
import android.health.connect.datatypes.BasalMetabolicRateRecord as PlatformBasalMetabolicRate
import android.health.connect.datatypes.BloodPressureRecord as PlatformBloodPressure
import android.health.connect.datatypes.CyclingPedalingCadenceRecord as PlatformCyclingCadence
import android.health.connect.datatypes.DistanceRecord as PlatformDistance
import android.health.connect.datatypes.ElevationGainedRecord as PlatformElevationGained
import android.health.connect.datatypes.ExerciseSessionRecord as PlatformExerciseSession
import android.health.connect.datatypes.FloorsClimbedRecord as PlatformFloorsClimbed
import android.health.connect.datatypes.HeartRateRecord as PlatformHeartRate
import android.health.connect.datatypes.HeightRecord as PlatformHeight
import android.health.connect.datatypes.HydrationRecord as PlatformHydration
import android.health.connect.datatypes.NutritionRecord as PlatformNutrition
import android.health.connect.datatypes.PowerRecord as PlatformPower
import android.health.connect.datatypes.RestingHeartRateRecord as PlatformRestingHeartRate
import android.health.connect.datatypes.SkinTemperatureRecord as PlatformSkinTemperature
import android.health.connect.datatypes.SleepSessionRecord as PlatformSleepSession
import android.health.connect.datatypes.SpeedRecord as PlatformSpeed
import android.health.connect.datatypes.StepsCadenceRecord as PlatformStepsCadence
import android.health.connect.datatypes.StepsRecord as PlatformSteps
import android.health.connect.datatypes.TotalCaloriesBurnedRecord as PlatformTotalCalories
import android.health.connect.datatypes.WeightRecord as PlatformWeight
import android.health.connect.datatypes.WheelchairPushesRecord as PlatformWheelchairPushes

/** The platform aggregation type of each metric, grouped by the metric's value type. */
object AggregationTypeMappings {
    /**
     * Holds cadence rates and floors climbed, whose Jetpack metrics yield Double. For steps
     * cadence the names differ between the two sides: RATE_AVG pairs with STEPS_CADENCE_RATE_AVG.
     * A new entry must therefore be matched by meaning rather than by name.
     */
    val doubleAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
        CyclingPedalingCadenceRecord.RPM_AVG to PlatformCyclingCadence.RPM_AVG,
        CyclingPedalingCadenceRecord.RPM_MAX to PlatformCyclingCadence.RPM_MAX,
        CyclingPedalingCadenceRecord.RPM_MIN to PlatformCyclingCadence.RPM_MIN,
        StepsCadenceRecord.RATE_AVG to PlatformStepsCadence.STEPS_CADENCE_RATE_AVG,
        StepsCadenceRecord.RATE_MAX to PlatformStepsCadence.STEPS_CADENCE_RATE_MAX,
        StepsCadenceRecord.RATE_MIN to PlatformStepsCadence.STEPS_CADENCE_RATE_MIN,
        FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL to PlatformFloorsClimbed.FLOORS_CLIMBED_TOTAL,
    )
    /**
     * Holds exercise and sleep totals, whose metrics yield a java.time.Duration. Both pairs keep
     * the same constant name on each side.
     */
    val durationAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
        ExerciseSessionRecord.EXERCISE_DURATION_TOTAL to PlatformExerciseSession.EXERCISE_DURATION_TOTAL,
        SleepSessionRecord.SLEEP_DURATION_TOTAL to PlatformSleepSession.SLEEP_DURATION_TOTAL,
    )
    /**
     * Holds heart-rate, resting heart-rate, step and wheelchair-push metrics, which yield Long.
     * MEASUREMENTS_COUNT pairs with HEART_MEASUREMENTS_COUNT, and wheelchair COUNT_TOTAL pairs
     * with WHEEL_CHAIR_PUSHES_COUNT_TOTAL. The two BPM groups share names but not records:
     * RestingHeartRateRecord.BPM_AVG must pair with PlatformRestingHeartRate.BPM_AVG, not
     * PlatformHeartRate.BPM_AVG.
     */
    val longAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
        HeartRateRecord.BPM_AVG to PlatformHeartRate.BPM_AVG,
        HeartRateRecord.BPM_MIN to PlatformHeartRate.BPM_MIN,
        HeartRateRecord.BPM_MAX to PlatformHeartRate.BPM_MAX,
        HeartRateRecord.MEASUREMENTS_COUNT to PlatformHeartRate.HEART_MEASUREMENTS_COUNT,
        RestingHeartRateRecord.BPM_AVG to PlatformRestingHeartRate.BPM_AVG,
        RestingHeartRateRecord.BPM_MIN to PlatformRestingHeartRate.BPM_MIN,
        RestingHeartRateRecord.BPM_MAX to PlatformRestingHeartRate.BPM_MAX,
        StepsRecord.COUNT_TOTAL to PlatformSteps.STEPS_COUNT_TOTAL,
        WheelchairPushesRecord.COUNT_TOTAL to PlatformWheelchairPushes.WHEEL_CHAIR_PUSHES_COUNT_TOTAL,
    )
    /**
     * Holds calorie and food-energy totals, which yield Energy. NutritionRecord appears here for
     * its two energy totals and in massAggregationTypes for its nutrients, so a nutrition metric
     * is found by its unit, not by its record. NutritionRecord.ENERGY_TOTAL and
     * TotalCaloriesBurnedRecord.ENERGY_TOTAL are separate keys with separate platform types.
     */
    val energyAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to PlatformActiveCalories.ACTIVE_CALORIES_TOTAL,
        BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL to PlatformBasalMetabolicRate.BASAL_CALORIES_TOTAL,
        NutritionRecord.ENERGY_TOTAL to PlatformNutrition.ENERGY_TOTAL,
        NutritionRecord.ENERGY_FROM_FAT_TOTAL to PlatformNutrition.ENERGY_FROM_FAT_TOTAL,
        TotalCaloriesBurnedRecord.ENERGY_TOTAL to PlatformTotalCalories.ENERGY_TOTAL,
    )
    /**
     * Weight's average, minimum and maximum yield Mass like the nutrients but have their own map,
     * so a weight metric is never found in massAggregationTypes.
     */
    val kilogramsAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
        WeightRecord.WEIGHT_AVG to PlatformWeight.WEIGHT_AVG,
        WeightRecord.WEIGHT_MIN to PlatformWeight.WEIGHT_MIN,
        WeightRecord.WEIGHT_MAX to PlatformWeight.WEIGHT_MAX,
    )
    /**
     * Holds distance, elevation gained and height metrics, all yielding Length. Height gives
     * average, minimum and maximum; the other two give only totals.
     */
    val lengthAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
        DistanceRecord.DISTANCE_TOTAL to PlatformDistance.DISTANCE_TOTAL,
        ElevationGainedRecord.ELEVATION_GAINED_TOTAL to PlatformElevationGained.ELEVATION_GAINED_TOTAL,
        HeightRecord.HEIGHT_AVG to PlatformHeight.HEIGHT_AVG,
        HeightRecord.HEIGHT_MIN to PlatformHeight.HEIGHT_MIN,
        HeightRecord.HEIGHT_MAX to PlatformHeight.HEIGHT_MAX,
    )
    /** Nutrients, in grams. */
    val massAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = with(NutritionRecord) {
        // with(NutritionRecord) lets the bare names on the left refer to NutritionRecord's
        // metrics, while the platform side stays qualified. This gives 40 pairs, one total per
        // nutrient.
        mapOf(
            BIOTIN_TOTAL to PlatformNutrition.BIOTIN_TOTAL, CAFFEINE_TOTAL to PlatformNutrition.CAFFEINE_TOTAL,
            CALCIUM_TOTAL to PlatformNutrition.CALCIUM_TOTAL, CHLORIDE_TOTAL to PlatformNutrition.CHLORIDE_TOTAL,
            CHOLESTEROL_TOTAL to PlatformNutrition.CHOLESTEROL_TOTAL, CHROMIUM_TOTAL to PlatformNutrition.CHROMIUM_TOTAL,
            COPPER_TOTAL to PlatformNutrition.COPPER_TOTAL, DIETARY_FIBER_TOTAL to PlatformNutrition.DIETARY_FIBER_TOTAL,
            FOLATE_TOTAL to PlatformNutrition.FOLATE_TOTAL, FOLIC_ACID_TOTAL to PlatformNutrition.FOLIC_ACID_TOTAL,
            IODINE_TOTAL to PlatformNutrition.IODINE_TOTAL, IRON_TOTAL to PlatformNutrition.IRON_TOTAL,
            MAGNESIUM_TOTAL to PlatformNutrition.MAGNESIUM_TOTAL, MANGANESE_TOTAL to PlatformNutrition.MANGANESE_TOTAL,
            MOLYBDENUM_TOTAL to PlatformNutrition.MOLYBDENUM_TOTAL,
            MONOUNSATURATED_FAT_TOTAL to PlatformNutrition.MONOUNSATURATED_FAT_TOTAL,
            NIACIN_TOTAL to PlatformNutrition.NIACIN_TOTAL, PANTOTHENIC_ACID_TOTAL to PlatformNutrition.PANTOTHENIC_ACID_TOTAL,
            PHOSPHORUS_TOTAL to PlatformNutrition.PHOSPHORUS_TOTAL,
            POLYUNSATURATED_FAT_TOTAL to PlatformNutrition.POLYUNSATURATED_FAT_TOTAL,
            POTASSIUM_TOTAL to PlatformNutrition.POTASSIUM_TOTAL, PROTEIN_TOTAL to PlatformNutrition.PROTEIN_TOTAL,
            RIBOFLAVIN_TOTAL to PlatformNutrition.RIBOFLAVIN_TOTAL, SATURATED_FAT_TOTAL to PlatformNutrition.SATURATED_FAT_TOTAL,
            SELENIUM_TOTAL to PlatformNutrition.SELENIUM_TOTAL, SODIUM_TOTAL to PlatformNutrition.SODIUM_TOTAL,
            SUGAR_TOTAL to PlatformNutrition.SUGAR_TOTAL, THIAMIN_TOTAL to PlatformNutrition.THIAMIN_TOTAL,
            TOTAL_CARBOHYDRATE_TOTAL to PlatformNutrition.TOTAL_CARBOHYDRATE_TOTAL,
            TOTAL_FAT_TOTAL to PlatformNutrition.TOTAL_FAT_TOTAL, TRANS_FAT_TOTAL to PlatformNutrition.TRANS_FAT_TOTAL,
            UNSATURATED_FAT_TOTAL to PlatformNutrition.UNSATURATED_FAT_TOTAL,
            VITAMIN_A_TOTAL to PlatformNutrition.VITAMIN_A_TOTAL, VITAMIN_B12_TOTAL to PlatformNutrition.VITAMIN_B12_TOTAL,
            VITAMIN_B6_TOTAL to PlatformNutrition.VITAMIN_B6_TOTAL, VITAMIN_C_TOTAL to PlatformNutrition.VITAMIN_C_TOTAL,
            VITAMIN_D_TOTAL to PlatformNutrition.VITAMIN_D_TOTAL, VITAMIN_E_TOTAL to PlatformNutrition.VITAMIN_E_TOTAL,
            VITAMIN_K_TOTAL to PlatformNutrition.VITAMIN_K_TOTAL, ZINC_TOTAL to PlatformNutrition.ZINC_TOTAL,
        )
    }
    /**
     * Holds power's average, maximum and minimum, yielding Power values; the three names match on
     * both sides.
     */
    val powerAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
        PowerRecord.POWER_AVG to PlatformPower.POWER_AVG,
        PowerRecord.POWER_MAX to PlatformPower.POWER_MAX,
        PowerRecord.POWER_MIN to PlatformPower.POWER_MIN,
    )
    /**
     * Holds six blood-pressure pairs, with diastolic and systolic average, maximum and minimum,
     * yielding Pressure. Each pair names the same component on both sides, so looking up
     * DIASTOLIC_AVG gives the platform's diastolic average.
     */
    val pressureAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
        BloodPressureRecord.DIASTOLIC_AVG to PlatformBloodPressure.DIASTOLIC_AVG,
        BloodPressureRecord.DIASTOLIC_MAX to PlatformBloodPressure.DIASTOLIC_MAX,
        BloodPressureRecord.DIASTOLIC_MIN to PlatformBloodPressure.DIASTOLIC_MIN,
        BloodPressureRecord.SYSTOLIC_AVG to PlatformBloodPressure.SYSTOLIC_AVG,
        BloodPressureRecord.SYSTOLIC_MAX to PlatformBloodPressure.SYSTOLIC_MAX,
        BloodPressureRecord.SYSTOLIC_MIN to PlatformBloodPressure.SYSTOLIC_MIN,
    )
    /**
     * Holds speed's average, maximum and minimum, which yield Velocity.
     */
    val velocityAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
        SpeedRecord.SPEED_AVG to PlatformSpeed.SPEED_AVG,
        SpeedRecord.SPEED_MAX to PlatformSpeed.SPEED_MAX,
        SpeedRecord.SPEED_MIN to PlatformSpeed.SPEED_MIN,
    )
    /**
     * Holds hydration's volume total, the single Volume entry.
     */
    val volumeAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
        HydrationRecord.VOLUME_TOTAL to PlatformHydration.VOLUME_TOTAL,
    )
    /**
     * Holds skin temperature deltas, which yield a temperature difference rather than an absolute
     * temperature. The platform constants add a SKIN_ prefix: TEMPERATURE_DELTA_AVG pairs with
     * SKIN_TEMPERATURE_DELTA_AVG.
     */
    val temperatureAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = mapOf(
        SkinTemperatureRecord.TEMPERATURE_DELTA_AVG to PlatformSkinTemperature.SKIN_TEMPERATURE_DELTA_AVG,
        SkinTemperatureRecord.TEMPERATURE_DELTA_MAX to PlatformSkinTemperature.SKIN_TEMPERATURE_DELTA_MAX,
        SkinTemperatureRecord.TEMPERATURE_DELTA_MIN to PlatformSkinTemperature.SKIN_TEMPERATURE_DELTA_MIN,
    )
    /** This client offers no percentage metrics. */
    val percentageAggregationTypes: Map<AggregateMetric<*>, AggregationType<*>> = emptyMap()
}
