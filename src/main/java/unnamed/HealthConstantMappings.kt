/*
 * Translates device-type and recording-method codes between the Jetpack Health Connect client
 * constants and the android.health.connect platform constants, in both directions. Each forward
 * table is written out pair by pair, and its reverse is built from it by swapping keys and values,
 * so a pair added to a forward table also appears in its reverse. A code that a table does not
 * list gives null on lookup.
 */
package unnamed

import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata

/** Device types and recording methods between this client's constants and the platform's. */
object HealthConstantMappings {
    /**
     * Keys are the client's Device.TYPE_ constants and values the platform's DEVICE_TYPE_
     * constants, one pair per device kind.
     */
    val deviceTypeToPlatform: Map<Int, Int> = mapOf(
        Device.TYPE_UNKNOWN to android.health.connect.datatypes.Device.DEVICE_TYPE_UNKNOWN,
        Device.TYPE_WATCH to android.health.connect.datatypes.Device.DEVICE_TYPE_WATCH,
        Device.TYPE_PHONE to android.health.connect.datatypes.Device.DEVICE_TYPE_PHONE,
        Device.TYPE_SCALE to android.health.connect.datatypes.Device.DEVICE_TYPE_SCALE,
        Device.TYPE_RING to android.health.connect.datatypes.Device.DEVICE_TYPE_RING,
        Device.TYPE_HEAD_MOUNTED to android.health.connect.datatypes.Device.DEVICE_TYPE_HEAD_MOUNTED,
        Device.TYPE_FITNESS_BAND to android.health.connect.datatypes.Device.DEVICE_TYPE_FITNESS_BAND,
        Device.TYPE_CHEST_STRAP to android.health.connect.datatypes.Device.DEVICE_TYPE_CHEST_STRAP,
        Device.TYPE_SMART_DISPLAY to android.health.connect.datatypes.Device.DEVICE_TYPE_SMART_DISPLAY,
    )
    /**
     * associate keeps the last pair for a repeated key, so this reverse holds every entry only
     * while no two client types share one platform value.
     */
    val deviceTypeFromPlatform: Map<Int, Int> = deviceTypeToPlatform.entries.associate { it.value to it.key }

    /**
     * Keys are client Metadata constants and values the platform Metadata constants of the same
     * name.
     */
    val recordingMethodToPlatform: Map<Int, Int> = mapOf(
        Metadata.RECORDING_METHOD_UNKNOWN to android.health.connect.datatypes.Metadata.RECORDING_METHOD_UNKNOWN,
        Metadata.RECORDING_METHOD_ACTIVELY_RECORDED to android.health.connect.datatypes.Metadata.RECORDING_METHOD_ACTIVELY_RECORDED,
        Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED to android.health.connect.datatypes.Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED,
        Metadata.RECORDING_METHOD_MANUAL_ENTRY to android.health.connect.datatypes.Metadata.RECORDING_METHOD_MANUAL_ENTRY,
    )
    /**
     * Built the same way as the device reverse, so it has one entry per platform recording method
     * listed above.
     */
    val recordingMethodFromPlatform: Map<Int, Int> = recordingMethodToPlatform.entries.associate { it.value to it.key }
}
