/*
 * Builds one SexualActivityRecord from a nullable protection choice and an epoch-millisecond time,
 * and inserts it through the repository's client. It answers the Flutter call with true on
 * success, or with false on any Exception after logging the message and stack trace.
 */
package unnamed

import android.util.Log
import androidx.health.connect.client.records.SexualActivityRecord
import androidx.health.connect.client.records.metadata.Metadata
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.time.Instant

class InsertSexualActivityJob(
    private val protectionUsedChoice: Boolean?,
    private val timeMillis: Long,
    private val metadata: Metadata,
    private val repository: HealthConnectRepository,
    private val result: MethodResult,
) {
    suspend fun invokeSuspend() {
        try {
            // Null protectionUsedChoice maps to 0, true to 1, false to 2.
            val record = SexualActivityRecord(
                protectionUsed = if (protectionUsedChoice == true) SexualActivityRecord.PROTECTION_USED_PROTECTED else if (protectionUsedChoice == false) SexualActivityRecord.PROTECTION_USED_UNPROTECTED else SexualActivityRecord.PROTECTION_USED_UNKNOWN,
                metadata = metadata,
                time = Instant.ofEpochMilli(timeMillis), zoneOffset = null,
            )
            repository.client.insertRecords(listOf(record))
            result.success(true)
            Log.i("FLUTTER_HEALTH::SUCCESS", "[Health Connect] Sexual activity was successfully added!")
        } catch (e: Exception) {
            Log.e("FLUTTER_HEALTH::ERROR", "[Health Connect] There was an error adding the sexual activity record")
            Log.e("FLUTTER_HEALTH::ERROR", e.message ?: "unknown error")
            Log.e("FLUTTER_HEALTH::ERROR", e.stackTraceToString())
            // A failure is reported as a false success value, not as a channel error, so the Dart
            // side has to check the boolean.
            result.success(false)
        }
    }

}
