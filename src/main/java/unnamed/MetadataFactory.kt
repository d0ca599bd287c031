package unnamed

import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import io.flutter.plugin.common.MethodCall

/** Builds the metadata of records written from a call's recording method, ids and device type. */
object MetadataFactory {
    /**
     * recordingMethod 1, 2 and 3 are actively recorded, automatically recorded and manual entry;
     * any other value is an unknown method. A missing version counts as 0.
     */
    @JvmStatic
    fun buildMetadata(recordingMethod: Int, clientRecordId: String?, clientRecordVersion: Long?, deviceType: Int?): Metadata {
        val device = Device(type = deviceType ?: Device.TYPE_UNKNOWN)
        val version = clientRecordVersion ?: 0L
        return when (recordingMethod) {
            Metadata.RECORDING_METHOD_ACTIVELY_RECORDED ->
                if (clientRecordId == null) Metadata.activelyRecorded(device) else Metadata.activelyRecorded(device, clientRecordId, version)
            Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED ->
                if (clientRecordId == null) Metadata.autoRecorded(device) else Metadata.autoRecorded(device, clientRecordId, version)
            Metadata.RECORDING_METHOD_MANUAL_ENTRY ->
                if (clientRecordId == null) Metadata.manualEntry(device) else Metadata.manualEntry(clientRecordId, version, device)
            else ->
                if (clientRecordId == null) Metadata.unknownRecordingMethod(device) else Metadata.unknownRecordingMethod(clientRecordId, version, device)
        }
    }

    /** The metadata from a call's recordingMethod (required), clientRecordId, clientRecordVersion and deviceType. */
    fun buildMetadata(call: MethodCall): Metadata = buildMetadata(
        call.argument<Number>("recordingMethod")!!.toInt(),
        call.argument<String>("clientRecordId"),
        call.argument<Number>("clientRecordVersion")?.toLong(),
        call.argument<Int>("deviceType"),
    )

    @JvmStatic
    fun <T : Comparable<T>> coerceAtMost(value: T, maximumValue: T): T = value.coerceAtMost(maximumValue)

    @JvmStatic
    fun <T : Comparable<T>> coerceAtLeast(value: T, minimumValue: T): T = value.coerceAtLeast(minimumValue)
}
