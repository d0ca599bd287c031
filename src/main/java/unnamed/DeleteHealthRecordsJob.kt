/*
 * Deletes Health Connect records of one type, matched by record id or by client record id, through
 * the owner's HealthConnectManager. The coroutine stays suspended until the HealthCallback that
 * wraps its continuation is called.
 */
package unnamed

import android.health.connect.HealthConnectManager
import android.health.connect.RecordIdFilter
import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass
import kotlinx.coroutines.suspendCancellableCoroutine

class DeleteHealthRecordsJob(
    private val owner: PlatformHealthService,
    private val recordIds: List<String>,
    private val clientRecordIds: List<String>,
    private val deletedRecordType: KClass<out Record>,
) {
    suspend fun invokeSuspend(): Any? = suspendCancellableCoroutine<Any?> { cont ->
        val holder = owner
        val connectManager: HealthConnectManager = holder.healthConnectManager
        // Both loops convert deletedRecordType to the same platform class. The 10 is only the
        // initial capacity.
        val filters = buildList<RecordIdFilter>(10) {
            for (id in recordIds) { add(RecordIdFilter.fromId(RecordTypes.toPlatformClass(deletedRecordType), id)) }
            for (clientId in clientRecordIds) { add(RecordIdFilter.fromClientRecordId(RecordTypes.toPlatformClass(deletedRecordType), clientId)) }
        }
        connectManager.deleteRecords(filters, holder.executor, HealthCallback(cont))
    }
}
