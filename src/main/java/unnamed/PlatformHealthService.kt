package unnamed

import android.content.Context
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequestUsingIds
import androidx.health.connect.client.records.Record
import java.util.concurrent.Executor
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine

/** The platform's health service and the executor its callbacks run on. */
class PlatformHealthService(
    val healthConnectManager: HealthConnectManager,
    val executor: Executor = Dispatchers.Default.asExecutor(),
) {
    constructor(context: Context) : this(requireNotNull(context.getSystemService(HealthConnectManager::class.java)))

    /** Called before each aggregation request is sent; it has nothing to prepare. */
    fun prepareAggregation() {
    }

    /** Reads the record of the type with the id. */
    suspend fun readRecord(recordType: KClass<out Record>, recordId: String): android.health.connect.datatypes.Record =
        suspendCancellableCoroutine {
            healthConnectManager.readRecords(
                ReadRecordsRequestUsingIds.Builder(RecordTypes.toPlatformClass(recordType)).addId(recordId).build(),
                executor,
                HealthCallback(it)
            )
        }.records.first()
}
