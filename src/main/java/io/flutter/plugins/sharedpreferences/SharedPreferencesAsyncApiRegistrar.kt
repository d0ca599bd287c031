/*
 * Implements the async SharedPreferences API over an AsyncPreferencesStore. register puts one
 * channel per METHODS name on the messenger and answers each message with a new AsyncApiHandler,
 * which calls back into these suspend methods. Setters write through store.edit or
 * store.putString, and getters read through helpers such as readPreference and StringListLookup.
 */
package io.flutter.plugins.sharedpreferences

import io.flutter.plugin.common.BinaryMessenger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import unnamed.AsyncApiHandler
import unnamed.DOUBLE_PREFIX
import unnamed.FlowCollectorAdapter
import unnamed.HealthSuspendLambda
import unnamed.PreferenceKey
import unnamed.StringListLookup
import unnamed.AsyncPreferencesStore
import unnamed.readPreference
import unnamed.transformPref

/** The async SharedPreferences API over the preferences DataStore of [store]; register puts it on a messenger. */
class SharedPreferencesAsyncApiRegistrar(private val store: AsyncPreferencesStore) {
    fun register(messenger: BinaryMessenger) {
        // runBlocking makes the handler wait for the suspend call, so the reply is ready when the
        // handler returns.
        setUpChannels(messenger, "SharedPreferencesAsyncApi", METHODS) { method, message -> runBlocking { AsyncApiHandler(this@SharedPreferencesAsyncApiRegistrar, method).execute(message) } }
    }

    fun unregister(messenger: BinaryMessenger) {
        setUpChannels(messenger, "SharedPreferencesAsyncApi", METHODS, null)
    }

    suspend fun setBool(key: String, value: Boolean) {
        store.edit { it.put(PreferenceKey(key), value) }
    }

    suspend fun setString(key: String, value: String) {
        store.putString(key, value)
    }

    suspend fun setInt(key: String, value: Long) {
        store.edit { it.put(PreferenceKey(key), value) }
    }

    suspend fun setDouble(key: String, value: Double) {
        // Doubles are kept as strings: 1.5 is stored as DOUBLE_PREFIX followed by "1.5".
        store.putString(key, DOUBLE_PREFIX + value)
    }

    suspend fun setEncodedStringList(key: String, value: String) {
        store.putString(key, value)
    }

    /** Stores the list encoded on the platform, under the list prefix. */
    suspend fun setDeprecatedStringList(key: String, value: List<String>) {
        HealthSuspendLambda(store, value, key, 6).invoke(null)
    }

    suspend fun getString(key: String, options: SharedPreferencesPigeonOptions): String? = store.getString(key, options)

    suspend fun getBool(key: String): Boolean? = readPreference(key, store, 0) as Boolean?

    suspend fun getDouble(key: String): Double? = readPreference(key, store, 1) as Double?

    suspend fun getInt(key: String): Long? = readPreference(key, store, 2) as Long?

    @Suppress("UNCHECKED_CAST")
    suspend fun getStringList(key: String, options: SharedPreferencesPigeonOptions): List<String>? =
        StringListLookup(store, key, options, 0).invoke(null) as List<String>?

    suspend fun getPlatformEncodedStringList(key: String, options: SharedPreferencesPigeonOptions): StringListResult? =
        StringListLookup(store, key, options, 1).invoke(null) as StringListResult?

    /** The stored keys, only those in allowList when one is given. */
    suspend fun getKeys(allowList: List<String>?): List<String> {
        // Only the first value the data flow emits is taken, as a snapshot, so the call returns
        // without waiting for later edits. The cast treats that value as the set of keys.
        val keys = flow { store.store.data.collect(FlowCollectorAdapter(this, 1)) }.firstOrNull() as Set<*>
        // Names are filtered after mapping. With allowList ["a"] and stored keys a and b, only
        // ["a"] comes back; an empty allowList gives an empty list, while null gives every key.
        return keys.map { (it as PreferenceKey<*>).name }.filter { allowList == null || it in allowList }
    }

    /** The stored values by key (only the allowList's keys when one is given), lists and doubles decoded by their prefixes. */
    suspend fun getAll(allowList: List<String>?): Map<String, Any> {
        val values = HashMap<String, Any>()
        for ((key, value) in store.store.data.first().asMap()) {
            if (allowList == null || key.name in allowList) {
                // The !! turns a value that transformPref makes null into an exception, which
                // AsyncApiHandler sends back as an error reply for the whole call.
                values[key.name] = transformPref(value, store.listCodec)!!
            }
        }
        return values
    }

    /** Removes the allowList's keys, or every key when there is no allow list. */
    suspend fun clear(allowList: List<String>?) {
        // An empty allowList removes nothing, while null clears every key.
        store.edit { prefs ->
            if (allowList == null) prefs.clear() else allowList.forEach { prefs.remove(PreferenceKey<Any>(it)) }
        }
    }

    private companion object {
        /**
         * AsyncApiHandler matches on these same names and sends anything unmatched to clear, so a
         * name added here needs its own branch there.
         */
        val METHODS = listOf(
            "setBool", "setString", "setInt", "setDouble", "setEncodedStringList", "setDeprecatedStringList", "getString", "getBool", "getDouble", "getInt",
            "getStringList", "getPlatformEncodedStringList", "getKeys", "getAll", "clear",
        )
    }
}
