package unnamed

import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import java.time.Instant

/** A record's metadata on this client's side, as the platform conversions carry it. */
data class RecordMetadata(
    val recordingMethod: Int,
    val id: String,
    val dataOrigin: DataOrigin,
    val lastModifiedTime: Instant,
    val clientRecordId: String?,
    val clientRecordVersion: Long,
    val device: Device?,
)
