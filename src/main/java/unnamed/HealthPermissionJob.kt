/*
 * Runs one Health Connect permission task, chosen by mode: a PermissionCheck, a
 * feature-availability check, or revoking every permission and returning true.
 */
package unnamed

import android.util.Log
import androidx.health.connect.client.HealthConnectFeatures

internal class HealthPermissionJob(
    private val mode: Int,
    private val owner: Any
) {
    private var value: Int = 0

    /**
     * Fixes mode to 1, so invoke checks whether feature value is available.
     */
    constructor(owner: HealthConnectRepository, value: Int) : this(1, owner) {
        this.value = value
    }

    suspend operator fun invoke(): Any? = when (mode) {
        0 -> (owner as PermissionCheck).execute()
        1 -> {
            val repo = owner as HealthConnectRepository
            repo.client.features.getFeatureStatus(value) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }

        else -> {
            val repo = owner as HealthConnectRepository
            Log.i("FLUTTER_HEALTH", "Revoking all Health Connect permissions")
            val controller = repo.client.permissionController
            controller.revokeAllPermissions()
            true
        }
    }
}
