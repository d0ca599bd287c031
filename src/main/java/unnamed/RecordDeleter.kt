/*
 * Deletes every record of one type inside a time range through the repository's client and answers
 * the Flutter result with true on success or false on any exception, logging either way.
 */
package unnamed

import android.util.Log
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.time.Instant
import kotlin.reflect.KClass

suspend fun HealthConnectRepository.deleteRecords(
    recordType: KClass<out Record>,
    start: Instant,
    end: Instant,
    recordName: String,
    result: MethodResult,
) {
    try {
        // Because this check is inside the try, a bad range is answered with false instead of
        // throwing.
        require(start.isBefore(end)) { "end time needs be after start time" }
        client.deleteRecords(recordType, TimeRangeFilter(start, end, null))
        result.success(true)
        Log.i(
            "FLUTTER_HEALTH::SUCCESS",
            "Successfully deleted $recordName records between $start and $end",
        )
    } catch (e: Exception) {
        // Only the exception message is logged, not its stack trace.
        Log.e("FLUTTER_HEALTH::ERROR", "Error deleting $recordName records: ${e.message}")
        result.success(false)
    }
}
