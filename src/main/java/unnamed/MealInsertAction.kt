/*
 * Inserts one Health Connect nutrition record and answers a Flutter method call with true or
 * false. The record is built from a meal's time range, forty optional nutrient amounts, a meal
 * type name, a food name and metadata. The constructor only stores these inputs. insertMeal
 * validates the interval, converts each non-null amount to Energy or Mass, and resolves the meal
 * type. It then writes the record through the repository's client and reports the outcome. Each
 * insertMeal call answers the result exactly once, on success or on failure.
 */
package unnamed

import android.util.Log
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.time.Instant

/**
 * value1 is converted with Energy.kilocalories and value2 to value40 with Mass.grams before the record is built.
 */
class MealInsertAction(
    val startTime: Instant,
    val endTime: Instant,
    val value1: Double?,
    val value2: Double?,
    val value3: Double?,
    val value4: Double?,
    val value5: Double?,
    val value6: Double?,
    val value7: Double?,
    val value8: Double?,
    val value9: Double?,
    val value10: Double?,
    val value11: Double?,
    val value12: Double?,
    val value13: Double?,
    val value14: Double?,
    val value15: Double?,
    val value16: Double?,
    val value17: Double?,
    val value18: Double?,
    val value19: Double?,
    val value20: Double?,
    val value21: Double?,
    val value22: Double?,
    val value23: Double?,
    val value24: Double?,
    val value25: Double?,
    val value26: Double?,
    val value27: Double?,
    val value28: Double?,
    val value29: Double?,
    val value30: Double?,
    val value31: Double?,
    val value32: Double?,
    val value33: Double?,
    val value34: Double?,
    val value35: Double?,
    val value36: Double?,
    val value37: Double?,
    val value38: Double?,
    val value39: Double?,
    val value40: Double?,
    val mealTypeName: String,
    val metadata: Metadata,
    val foodName: String,
    val repository: HealthConnectRepository,
    val result: MethodResult
) {
    /**
     * Must run in a coroutine because insertRecords suspends; no exception escapes, and every
     * failure turns into a false result.
     */
    suspend fun insertMeal() {
        try {
            // An invalid interval throws here, so no conversion or insert happens and the catch
            // block answers false.
            IntervalValidator.validate(startTime, endTime)
            // A null input stays null, and NutritionRecord receives null in its place. The converted values
            // reach NutritionRecord in an order that does not follow their numbering. For example, mass11
            // (from value12) comes right after metadata, while mass (from value2) sits near the
            // end. Check each position when editing. The literal nulls in that call are fed by no
            // input.
            val energy = value1?.let { Energy.kilocalories(it) }
            // Each massN comes from the input numbered one higher, since value1 is the energy
            // input. Example: value1 = 500.0 becomes 500 kcal in energy, the ninth NutritionRecord
            // argument. value5 = 12.5 becomes 12.5 g in mass4, the seventh. value2 becomes mass,
            // the thirty-sixth.
            val mass = value2?.let { Mass.grams(it) }
            val mass2 = value3?.let { Mass.grams(it) }
            val mass3 = value4?.let { Mass.grams(it) }
            val mass4 = value5?.let { Mass.grams(it) }
            val mass5 = value6?.let { Mass.grams(it) }
            val mass6 = value7?.let { Mass.grams(it) }
            val mass7 = value8?.let { Mass.grams(it) }
            val mass8 = value9?.let { Mass.grams(it) }
            val mass9 = value10?.let { Mass.grams(it) }
            val mass10 = value11?.let { Mass.grams(it) }
            val mass11 = value12?.let { Mass.grams(it) }
            val mass12 = value13?.let { Mass.grams(it) }
            val mass13 = value14?.let { Mass.grams(it) }
            val mass14 = value15?.let { Mass.grams(it) }
            val mass15 = value16?.let { Mass.grams(it) }
            val mass16 = value17?.let { Mass.grams(it) }
            val mass17 = value18?.let { Mass.grams(it) }
            val mass18 = value19?.let { Mass.grams(it) }
            val mass19 = value20?.let { Mass.grams(it) }
            val mass20 = value21?.let { Mass.grams(it) }
            val mass21 = value22?.let { Mass.grams(it) }
            val mass22 = value23?.let { Mass.grams(it) }
            val mass23 = value24?.let { Mass.grams(it) }
            val mass24 = value25?.let { Mass.grams(it) }
            val mass25 = value26?.let { Mass.grams(it) }
            val mass26 = value27?.let { Mass.grams(it) }
            val mass27 = value28?.let { Mass.grams(it) }
            val mass28 = value29?.let { Mass.grams(it) }
            val mass29 = value30?.let { Mass.grams(it) }
            val mass30 = value31?.let { Mass.grams(it) }
            val mass31 = value32?.let { Mass.grams(it) }
            val mass32 = value33?.let { Mass.grams(it) }
            val mass33 = value34?.let { Mass.grams(it) }
            val mass34 = value35?.let { Mass.grams(it) }
            val mass35 = value36?.let { Mass.grams(it) }
            val mass36 = value37?.let { Mass.grams(it) }
            val mass37 = value38?.let { Mass.grams(it) }
            val mass38 = value39?.let { Mass.grams(it) }
            // mass39, from value40, is the last nutrient argument, placed right before foodName
            // and mealType.
            val mass39 = value40?.let { Mass.grams(it) }

            // A name missing from MealTypes.NAME_TO_TYPE gives a null lookup, so mealType falls
            // back to 0. An unrecognised mealTypeName therefore still inserts the record, with
            // type 0.
            val mealType: Int = (MealTypes.NAME_TO_TYPE[mealTypeName] as Int?) ?: 0

            // Create a meal record
            val record = NutritionRecord(
                startTime,
                null,
                endTime,
                null,
                metadata,
                mass11,
                mass4,
                mass18,
                energy,
                null,
                mass19,
                mass20,
                mass21,
                mass22,
                mass28,
                mass12,
                null,
                mass29,
                mass30,
                mass31,
                mass32,
                mass33,
                mass24,
                mass8,
                mass9,
                mass34,
                mass25,
                mass35,
                mass2,
                mass7,
                mass26,
                mass36,
                mass37,
                mass38,
                mass6,
                mass,
                mass3,
                mass27,
                mass23,
                mass5,
                mass13,
                mass10,
                mass14,
                mass15,
                mass16,
                mass17,
                mass39,
                foodName,
                mealType
            )
            // The record is sent as a one-element list; success(true) is reached only if this call
            // returns without throwing.
            repository.client.insertRecords(listOf(record))
            result.success(true)
            Log.i("FLUTTER_HEALTH::SUCCESS", "[Health Connect] Meal was successfully added!")
        } catch (e: Exception) {
            // Every Exception lands here, including a coroutine CancellationException because it
            // extends Exception. The error is logged, and the caller receives false rather than an
            // error result.
            ErrorReporter.logError("the meal", e)
            result.success(false)
        }
    }
}
