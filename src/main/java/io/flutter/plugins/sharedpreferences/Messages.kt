package io.flutter.plugins.sharedpreferences

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

/** The SharedPreferences API the Dart side calls, over the platform's SharedPreferences. */
interface SharedPreferencesApi {
    suspend fun clear(prefix: String, allowList: List<String>?)

    suspend fun getAll(prefix: String, allowList: List<String>?): Map<String, Any>

    suspend fun remove(key: String)

    suspend fun setBool(key: String, value: Boolean)

    suspend fun setDeprecatedStringList(key: String, value: List<String>)

    suspend fun setDouble(key: String, value: Double)

    suspend fun setEncodedStringList(key: String, value: String)

    suspend fun setInt(key: String, value: Long)

    suspend fun setString(key: String, value: String)
}

/** The options the Dart side sends last with each async call, as the list [fileName, useDataStore]. */
data class SharedPreferencesPigeonOptions(val fileName: String? = null, val useDataStore: Boolean = true) {
    companion object {
        fun fromList(list: List<Any?>?) = SharedPreferencesPigeonOptions(list?.getOrNull(0) as String?, list?.getOrNull(1) as Boolean? ?: true)
    }
}

/** How a stored string list is encoded; its index is what the Dart side receives. */
enum class StringListLookupResultType {
    PLATFORM_ENCODED,
    JSON_ENCODED,
    UNEXPECTED_STRING,
}

/** A stored list's JSON text (only when JSON-encoded) and its encoding; sent as [jsonEncodedValue, type index]. */
data class StringListResult(val jsonEncodedValue: String?, val type: StringListLookupResultType) {
    fun toList(): List<Any?> = listOf(jsonEncodedValue, type.ordinal)
}

/** The reply to a call that succeeded: [result], where a method without a result gives null. */
internal fun wrapResult(result: Any?): List<Any?> = listOf(if (result is Unit) null else result)

/** The reply to a call that failed: [code, message, details]. */
internal fun wrapError(error: Throwable): List<Any?> =
    listOf(error.javaClass.simpleName, error.toString(), "Cause: " + error.cause + ", Stacktrace: " + Log.getStackTraceString(error))

/**
 * Puts each method of [api] on [messenger] as the channel "dev.flutter.pigeon.shared_preferences_android.<api>.<method>",
 * whose messages [handler] answers with the method's name; a null handler takes the channels off.
 */
internal fun setUpChannels(messenger: BinaryMessenger, api: String, methods: List<String>, handler: ((String, Any?) -> Any?)?) {
    for (method in methods) {
        val channel = BasicMessageChannel<Any?>(messenger, "dev.flutter.pigeon.shared_preferences_android.$api.$method", StandardMessageCodec.INSTANCE)
        channel.setMessageHandler(handler?.let { answer -> BasicMessageChannel.MessageHandler { message, reply -> reply.reply(answer(method, message)) } })
    }
}
