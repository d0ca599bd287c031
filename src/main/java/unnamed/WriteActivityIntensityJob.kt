/*
 * Inserts one ActivityIntensityRecord over a time span and answers the Flutter call with true on
 * success or false on any exception. The failure is logged with message and stack trace but never
 * sent back as a method error.
 */
package unnamed

import android.util.Log
import androidx.health.connect.client.records.ActivityIntensityRecord
import androidx.health.connect.client.records.metadata.Metadata
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.time.Instant

internal class WriteActivityIntensityJob(
    private val startTime: Instant,
    private val endTime: Instant,
    private val session: Metadata,
    private val intensity: Int,
    private val repository: HealthConnectRepository,
    private val result: MethodResult
) {
    suspend operator fun invoke() {
        try {
            // The two nulls are the start and end zone offsets, so none are recorded.
            val intensityRecord = ActivityIntensityRecord(
                startTime,
                null,
                endTime,
                null,
                session,
                intensity
            )
            val records = listOf(intensityRecord)
            repository.client.insertRecords(records)
            // Success is sent only after insertRecords returns; an exception from it lands in the
            // catch and yields false.
            result.success(true)
            Log.i("FLUTTER_HEALTH::SUCCESS", "[Health Connect] Activity intensity was successfully added!")
        } catch (e: Exception) {
            Log.e("FLUTTER_HEALTH::ERROR", "[Health Connect] There was an error adding the activity intensity record")
            Log.e("FLUTTER_HEALTH::ERROR", e.message ?: "unknown error")
            Log.e("FLUTTER_HEALTH::ERROR", e.stackTraceToString())
            result.success(false)
        }
    }
}
