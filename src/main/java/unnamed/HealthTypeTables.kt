/*
 * Lookup tables from the upper-case names that calls send to the Health Connect integer constants
 * for workouts, meals and sleep stages. Keys are matched exactly, so a lower-case or unlisted name
 * gives null from a lookup, and what to do then is left to the code that reads the table. The
 * sleep stage table also feeds the set of custom aggregate types, which adds the whole-session
 * name to the stage names.
 */
package unnamed

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.MealType
import androidx.health.connect.client.records.SleepSessionRecord

/** Workout activity type names, as the calls give them, to Health Connect exercise types. */
object WorkoutTypes {
    /**
     * Each key is the suffix of its ExerciseSessionRecord constant, so "RUNNING" gives
     * EXERCISE_TYPE_RUNNING. OTHER_WORKOUT is an ordinary entry here, not a fallback: an unknown
     * name such as "JOGGING" still gives null. mapOf keeps insertion order, so iterating the map
     * follows the order written.
     */
    val typeMap: Map<String, Int> = mapOf(
        "OTHER_WORKOUT" to ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
        "BADMINTON" to ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON,
        "BASEBALL" to ExerciseSessionRecord.EXERCISE_TYPE_BASEBALL,
        "BASKETBALL" to ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL,
        "BIKING" to ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
        "BIKING_STATIONARY" to ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY,
        "BOOT_CAMP" to ExerciseSessionRecord.EXERCISE_TYPE_BOOT_CAMP,
        "BOXING" to ExerciseSessionRecord.EXERCISE_TYPE_BOXING,
        "CALISTHENICS" to ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS,
        "CRICKET" to ExerciseSessionRecord.EXERCISE_TYPE_CRICKET,
        "DANCING" to ExerciseSessionRecord.EXERCISE_TYPE_DANCING,
        "ELLIPTICAL" to ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL,
        "EXERCISE_CLASS" to ExerciseSessionRecord.EXERCISE_TYPE_EXERCISE_CLASS,
        "FENCING" to ExerciseSessionRecord.EXERCISE_TYPE_FENCING,
        "FOOTBALL_AMERICAN" to ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AMERICAN,
        "FOOTBALL_AUSTRALIAN" to ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AUSTRALIAN,
        "FRISBEE_DISC" to ExerciseSessionRecord.EXERCISE_TYPE_FRISBEE_DISC,
        "GOLF" to ExerciseSessionRecord.EXERCISE_TYPE_GOLF,
        "GUIDED_BREATHING" to ExerciseSessionRecord.EXERCISE_TYPE_GUIDED_BREATHING,
        "GYMNASTICS" to ExerciseSessionRecord.EXERCISE_TYPE_GYMNASTICS,
        "HANDBALL" to ExerciseSessionRecord.EXERCISE_TYPE_HANDBALL,
        "HIGH_INTENSITY_INTERVAL_TRAINING" to ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING,
        "HIKING" to ExerciseSessionRecord.EXERCISE_TYPE_HIKING,
        "ICE_HOCKEY" to ExerciseSessionRecord.EXERCISE_TYPE_ICE_HOCKEY,
        "ICE_SKATING" to ExerciseSessionRecord.EXERCISE_TYPE_ICE_SKATING,
        "MARTIAL_ARTS" to ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS,
        "PADDLING" to ExerciseSessionRecord.EXERCISE_TYPE_PADDLING,
        "PARAGLIDING" to ExerciseSessionRecord.EXERCISE_TYPE_PARAGLIDING,
        "PILATES" to ExerciseSessionRecord.EXERCISE_TYPE_PILATES,
        "RACQUETBALL" to ExerciseSessionRecord.EXERCISE_TYPE_RACQUETBALL,
        "ROCK_CLIMBING" to ExerciseSessionRecord.EXERCISE_TYPE_ROCK_CLIMBING,
        "ROLLER_HOCKEY" to ExerciseSessionRecord.EXERCISE_TYPE_ROLLER_HOCKEY,
        "ROWING" to ExerciseSessionRecord.EXERCISE_TYPE_ROWING,
        "ROWING_MACHINE" to ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE,
        "RUGBY" to ExerciseSessionRecord.EXERCISE_TYPE_RUGBY,
        "RUNNING" to ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
        "RUNNING_TREADMILL" to ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL,
        "SAILING" to ExerciseSessionRecord.EXERCISE_TYPE_SAILING,
        "SCUBA_DIVING" to ExerciseSessionRecord.EXERCISE_TYPE_SCUBA_DIVING,
        "SKATING" to ExerciseSessionRecord.EXERCISE_TYPE_SKATING,
        "SKIING" to ExerciseSessionRecord.EXERCISE_TYPE_SKIING,
        "SNOWBOARDING" to ExerciseSessionRecord.EXERCISE_TYPE_SNOWBOARDING,
        "SNOWSHOEING" to ExerciseSessionRecord.EXERCISE_TYPE_SNOWSHOEING,
        "SOCCER" to ExerciseSessionRecord.EXERCISE_TYPE_SOCCER,
        "SOFTBALL" to ExerciseSessionRecord.EXERCISE_TYPE_SOFTBALL,
        "SQUASH" to ExerciseSessionRecord.EXERCISE_TYPE_SQUASH,
        "STAIR_CLIMBING" to ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING,
        "STAIR_CLIMBING_MACHINE" to ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE,
        "STRENGTH_TRAINING" to ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
        "STRETCHING" to ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING,
        "SURFING" to ExerciseSessionRecord.EXERCISE_TYPE_SURFING,
        "SWIMMING_OPEN_WATER" to ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER,
        "SWIMMING_POOL" to ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL,
        "TABLE_TENNIS" to ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS,
        "TENNIS" to ExerciseSessionRecord.EXERCISE_TYPE_TENNIS,
        "VOLLEYBALL" to ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL,
        "WALKING" to ExerciseSessionRecord.EXERCISE_TYPE_WALKING,
        "WATER_POLO" to ExerciseSessionRecord.EXERCISE_TYPE_WATER_POLO,
        "WEIGHTLIFTING" to ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING,
        "WHEELCHAIR" to ExerciseSessionRecord.EXERCISE_TYPE_WHEELCHAIR,
        "YOGA" to ExerciseSessionRecord.EXERCISE_TYPE_YOGA
    )
}

/** Meal type names to Health Connect meal types. */
object MealTypes {
    /**
     * Only these four upper-case names resolve; "breakfast" in lower case or any other meal name
     * gives null.
     */
    val NAME_TO_TYPE: Map<String, Int> = mapOf(
        "BREAKFAST" to MealType.MEAL_TYPE_BREAKFAST,
        "LUNCH" to MealType.MEAL_TYPE_LUNCH,
        "DINNER" to MealType.MEAL_TYPE_DINNER,
        "SNACK" to MealType.MEAL_TYPE_SNACK,
    )
}

/** The sleep types, aggregated as the minutes of their sessions or stages. */
object AggregateTypes {
    /** Sleep stage type names to the stage types of a sleep session. */
    val sleepStages: Map<String, Int> = mapOf(
        "SLEEP_AWAKE" to SleepSessionRecord.STAGE_TYPE_AWAKE,
        "SLEEP_ASLEEP" to SleepSessionRecord.STAGE_TYPE_SLEEPING,
        "SLEEP_OUT_OF_BED" to SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
        "SLEEP_LIGHT" to SleepSessionRecord.STAGE_TYPE_LIGHT,
        "SLEEP_DEEP" to SleepSessionRecord.STAGE_TYPE_DEEP,
        "SLEEP_REM" to SleepSessionRecord.STAGE_TYPE_REM,
        "SLEEP_AWAKE_IN_BED" to SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED,
        "SLEEP_UNKNOWN" to SleepSessionRecord.STAGE_TYPE_UNKNOWN,
    )

    /**
     * The plus operator builds a new set of the eight stage names and "SLEEP_SESSION", nine names
     * in all, since SLEEP_SESSION is not among the stage keys.
     */
    val customTypes: Set<String> = sleepStages.keys + "SLEEP_SESSION"
}
