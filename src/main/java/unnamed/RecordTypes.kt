package unnamed

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

object RecordTypes {
    /** The platform record class of the same name; a type the platform has not is refused. */
    @JvmStatic
    fun toPlatformClass(type: KClass<out Record>): Class<out android.health.connect.datatypes.Record> = try {
        Class.forName("android.health.connect.datatypes." + type.java.name.removePrefix("androidx.health.connect.client.records."))
            .asSubclass(android.health.connect.datatypes.Record::class.java)
    } catch (e: ClassNotFoundException) {
        throw IllegalArgumentException("Unsupported record type $type")
    }
}
