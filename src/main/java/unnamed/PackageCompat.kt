package unnamed

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.UserManager
import androidx.health.connect.client.HealthConnectClient

/** The package checks of the Health Connect availability status. */
object PackageCompat {
    /** Status on API 34 and later: SDK_UNAVAILABLE in a profile or without the platform service, else SDK_AVAILABLE. */
    fun platformSdkStatus(context: Context): Int {
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        return if (userManager.isProfile || context.getSystemService("healthconnect") == null) HealthConnectClient.SDK_UNAVAILABLE else HealthConnectClient.SDK_AVAILABLE
    }

    fun getPackageInfo(packageManager: PackageManager, packageName: String): PackageInfo? =
        try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    /**
     * Whether the provider serves this user. Only Android 14 (API 34) keeps profiles from the
     * provider, and getSdkStatus asks below API 34 only, so every user is served there.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isProfileSupported(packageManager: PackageManager, packageName: String): Boolean = true
}
