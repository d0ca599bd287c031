package unnamed

import androidx.health.connect.client.HealthConnectClient
import kotlinx.coroutines.CoroutineScope

/**
 * The aggregates and changes handler: the client, its scope and the reader of session aggregates.
 * kind is the selector of the class R8 merged this holder into; it has one shape here.
 */
class ValueHolder(
    val client: HealthConnectClient,
    val scope: CoroutineScope,
    val aggregateReader: HealthDataReader,
    kind: Int,
)
