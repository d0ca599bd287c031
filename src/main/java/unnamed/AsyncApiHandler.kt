/*
 * Turns one async-API channel message into a call on SharedPreferencesAsyncApiRegistrar. execute
 * casts the message to a list, reads the options from its last element, picks the registrar method
 * by name and wraps the outcome with wrapResult or wrapError.
 */
package unnamed

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar
import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions
import io.flutter.plugins.sharedpreferences.wrapError
import io.flutter.plugins.sharedpreferences.wrapResult

/** Answers the messages of one async API [method]: arguments come as a list with the options last. */
class AsyncApiHandler(private val registrar: SharedPreferencesAsyncApiRegistrar, private val method: String) {
    /** Runs the method and gives the reply: [result], or [code, message, details] when it fails. */
    @Suppress("UNCHECKED_CAST")
    suspend fun execute(message: Any?): Any? {
        val args = message as List<Any?>
        return try {
            // Options are parsed for every method, even those that ignore them. A null last
            // element gives fileName null and useDataStore true.
            val options = SharedPreferencesPigeonOptions.fromList(args.last() as List<Any?>?)
            // Setters and clear return Unit, which wrapResult sends as [null]. A platform-encoded
            // list result is flattened to [json, type index] first.
            wrapResult(
                when (method) {
                    "setBool" -> registrar.setBool(args[0] as String, args[1] as Boolean)
                    "setString" -> registrar.setString(args[0] as String, args[1] as String)
                    // Integers arrive as Int or Long, as their size gives.
                    "setInt" -> registrar.setInt(args[0] as String, (args[1] as Number).toLong())
                    "setDouble" -> registrar.setDouble(args[0] as String, args[1] as Double)
                    "setEncodedStringList" -> registrar.setEncodedStringList(args[0] as String, args[1] as String)
                    "setDeprecatedStringList" -> registrar.setDeprecatedStringList(args[0] as String, args[1] as List<String>)
                    "getString" -> registrar.getString(args[0] as String, options)
                    "getBool" -> registrar.getBool(args[0] as String)
                    "getDouble" -> registrar.getDouble(args[0] as String)
                    "getInt" -> registrar.getInt(args[0] as String)
                    "getStringList" -> registrar.getStringList(args[0] as String, options)
                    "getPlatformEncodedStringList" -> registrar.getPlatformEncodedStringList(args[0] as String, options)?.toList()
                    "getKeys" -> registrar.getKeys(args[0] as List<String>?)
                    "getAll" -> registrar.getAll(args[0] as List<String>?)
                    else -> registrar.clear(args[0] as List<String>?)
                }
            )
        } catch (e: Throwable) {
            // Any Throwable inside the try, failed casts included, becomes [class simple name,
            // toString, cause and stack trace].
            wrapError(e)
        }
    }
}
