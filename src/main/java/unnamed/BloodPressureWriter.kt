/*
 * Writes one blood pressure reading to Health Connect through the repository's client and reports
 * the outcome on the Flutter method channel. Success answers true; any exception is logged and
 * answered with false, so the caller always gets a boolean and never an error result.
 */
package unnamed

import android.util.Log
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Pressure
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.time.Instant

suspend fun HealthConnectRepository.writeBloodPressure(
    time: Instant,
    systolic: Double,
    diastolic: Double,
    metadata: Metadata,
    result: MethodResult,
) {
    try {
        // Both values are taken as millimetres of mercury, and the record carries no zone offset.
        client.insertRecords(
            listOf(
                BloodPressureRecord(
                    time = time,
                    zoneOffset = null,
                    metadata = metadata,
                    systolic = Pressure.millimetersOfMercury(systolic),
                    diastolic = Pressure.millimetersOfMercury(diastolic),
                )
            )
        )
        result.success(true)
        Log.i(
            "FLUTTER_HEALTH::SUCCESS",
            "[Health Connect] Blood pressure was successfully added!",
        )
    } catch (e: Exception) {
        ExceptionUtils.logError("the blood pressure", e)
        // Failure is reported as a false success value instead of through result.error.
        result.success(false)
    }
}
