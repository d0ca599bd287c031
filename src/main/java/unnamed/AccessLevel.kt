package unnamed

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

/** Which records of a type may be read: all (read permission), only this app's own (write permission), or none. */
enum class AccessLevel {
    ALL, OWN, NONE;

    /** The names HealthReadRepository calls HealthChannelHandler's access helpers by. */
    companion object {
        fun forPermissions(granted: Set<*>, recordKind: KClass<out Record>) = HealthChannelHandler.resolveAccess(granted, recordKind)

        fun originsFor(packageName: String, ownRecordsOnly: Boolean) = HealthChannelHandler.originFilterFor(packageName, ownRecordsOnly)
    }
}
