package unnamed

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The write that writeRecord launches. Mode 1 inserts the built record of type; mode 2 builds the
 * workout's records from the call (type is the exercise type) and inserts them. Answers true, or
 * after calling onError, resultValue. continuation is the slot R8 left for the coroutine; unused.
 */
class HealthWriteJob(
    private val onError: Function1<Any?, Unit>,
    private val repository: HealthConnectRepository,
    private val input: Any,
    private val type: Any,
    private val result: Result,
    private val resultValue: Any?,
    continuation: Any?,
    private val mode: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val records = if (mode == 1) {
                listOf(input as Record)
            } else {
                ExerciseSessionMapper.buildRecords((input as MethodCall).arguments as Map<*, *>, type as Int) as List<Record>
            }
            repository.client.insertRecords(records)
            result.success(true)
            Log.i("FLUTTER_HEALTH::SUCCESS", "[Health Connect] ${if (mode == 1) type else "Workout"} was successfully added!")
        } catch (e: Exception) {
            Log.e("FLUTTER_HEALTH::ERROR", "[Health Connect] There was an error adding ${if (mode == 1) type else "the workout"}: ${e.message}")
            onError(e)
            result.success(resultValue)
        }
    }
}

/** Launches job in this scope and answers its value, or its failure under method's name. */
internal fun CoroutineScope.launchWithResult(result: Result, method: String, job: HealthPermissionJob) {
    launch {
        try {
            result.success(job())
        } catch (e: Throwable) {
            result.reportError(e, method)
        }
    }
}

/** Whether every one of permissions is granted. */
class PermissionCheck(private val client: HealthConnectClient, private val permissions: Set<String>) {
    suspend fun execute(): Boolean = client.permissionController.getGrantedPermissions().containsAll(permissions)
}
