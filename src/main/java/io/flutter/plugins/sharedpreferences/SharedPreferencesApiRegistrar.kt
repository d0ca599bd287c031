/*
 * Routes SharedPreferencesApi channel messages to a SharedPreferencesApi. register puts one
 * handler on each METHODS channel; the handler blocks on the matching suspend method and replies
 * [result], or [code, message, details] for any Throwable. unregister clears the same channels by
 * passing a null handler.
 */
package io.flutter.plugins.sharedpreferences

import io.flutter.embedding.engine.plugins.FlutterPlugin
import kotlinx.coroutines.runBlocking

/** Puts a [SharedPreferencesApi] on the plugin binding's messenger, one channel per method; arguments come as a list. */
class SharedPreferencesApiRegistrar {
    fun register(api: SharedPreferencesApi, binding: FlutterPlugin.FlutterPluginBinding) {
        setUpChannels(binding.binaryMessenger, "SharedPreferencesApi", METHODS) { method, message ->
            try {
                // runBlocking makes the handler return only after the suspend call ends, so the
                // reply goes out within the same handler call. A message that is not a list fails
                // its cast inside the try and comes back as an error reply.
                wrapResult(runBlocking { call(api, method, message as List<Any?>) })
            } catch (e: Throwable) {
                wrapError(e)
            }
        }
    }

    fun unregister(api: SharedPreferencesApi, binding: FlutterPlugin.FlutterPluginBinding) {
        setUpChannels(binding.binaryMessenger, "SharedPreferencesApi", METHODS, null)
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun call(api: SharedPreferencesApi, method: String, args: List<Any?>): Any? {
        val key = args[0] as String
        // Every method takes its key or prefix first. Of the METHODS names, only getAll reaches
        // the else branch.
        return when (method) {
            "remove" -> api.remove(key)
            "setBool" -> api.setBool(key, args[1] as Boolean)
            "setString" -> api.setString(key, args[1] as String)
            // Integers arrive as Int or Long, as their size gives.
            "setInt" -> api.setInt(key, (args[1] as Number).toLong())
            "setDouble" -> api.setDouble(key, args[1] as Double)
            "setEncodedStringList" -> api.setEncodedStringList(key, args[1] as String)
            "setDeprecatedStringList" -> api.setDeprecatedStringList(key, args[1] as List<String>)
            "clear" -> api.clear(key, args[1] as List<String>?)
            else -> api.getAll(key, args[1] as List<String>?)
        }
    }

    private companion object {
        val METHODS = listOf("remove", "setBool", "setString", "setInt", "setDouble", "setEncodedStringList", "setDeprecatedStringList", "clear", "getAll")
    }
}
