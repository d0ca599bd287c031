/*
 * Serves Flutter's shared-preferences API from the "FlutterSharedPreferences" file. Each suspend
 * method switches to a one-task IO dispatcher and runs a private helper whose edit is committed
 * synchronously. Doubles and deprecated string lists are stored as strings behind marker prefixes,
 * and getAll decodes them through transformPref. setString refuses plain strings that carry those
 * prefixes. onAttachedToEngine must run before any call, since the preferences are opened from the
 * context it stores.
 */
package unnamed

import android.content.Context
import android.util.Log
import io.flutter.plugins.sharedpreferences.SharedPreferencesApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar
import android.content.SharedPreferences
import io.flutter.embedding.engine.plugins.FlutterPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** SharedPreferencesPlugin */
internal class SharedPreferencesHandler : FlutterPlugin, SharedPreferencesApi {
  /**
   * Serializes deprecated lists to Base64 when writing and is passed to transformPref when
   * reading.
   */
  private val channelHandler = HealthChannelHandler(24)
  private var context: Context? = null

  /**
   * Opened on first use; context!! throws if a call arrives before onAttachedToEngine.
   */
  private val preferences: SharedPreferences by lazy { context!!.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE) }

  // Dispatcher limited to one task at a time
  private val workQueue = Dispatchers.IO.limitedParallelism(1)

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    try {
      // Both the API on this object and an async API backed by AsyncPreferencesStore are
      // registered; a failure is logged, not rethrown, so attaching continues.
      SharedPreferencesApiRegistrar().register(this, binding)
      SharedPreferencesAsyncApiRegistrar(AsyncPreferencesStore(binding.applicationContext)).register(binding.binaryMessenger)
    } catch (ex: Exception) {
      Log.e("SharedPreferencesPlugin", "Received exception while setting up SharedPreferencesPlugin", ex)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    SharedPreferencesApiRegistrar().unregister(this, binding)
    SharedPreferencesAsyncApiRegistrar(AsyncPreferencesStore(binding.applicationContext)).unregister(binding.binaryMessenger)
  }

  override suspend fun clear(prefix: String, allowList: List<String>?) {
    return withContext(workQueue) { clearPrefs(prefix, allowList) }
  }

  override suspend fun getAll(prefix: String, allowList: List<String>?): Map<String, Any> {
    return withContext(workQueue) { getAllPrefs(prefix, allowList) }
  }

  override suspend fun remove(key: String) {
    return withContext(workQueue) { removePref(key) }
  }

  override suspend fun setBool(key: String, value: Boolean) {
    return withContext(workQueue) { setBoolPref(key, value) }
  }

  override suspend fun setDeprecatedStringList(key: String, value: List<String>) {
    return withContext(workQueue) { setDeprecatedStringListPref(key, value) }
  }

  override suspend fun setDouble(key: String, value: Double) {
    // setDoublePref takes the value before the key, unlike most helpers.
    return withContext(workQueue) { setDoublePref(value, key) }
  }

  override suspend fun setEncodedStringList(key: String, value: String) {
    return withContext(workQueue) { setEncodedStringListPref(key, value) }
  }

  override suspend fun setInt(key: String, value: Long) {
    return withContext(workQueue) { setIntPref(key, value) }
  }

  override suspend fun setString(key: String, value: String) {
    return withContext(workQueue) { setStringPref(value, key) }
  }

  /** Removes the keys that start with prefix and, given an allow list, are in it. */
  private fun clearPrefs(prefix: String, allowList: List<String>?) {
    val editor = preferences.edit()
    for (key in preferences.all.keys) {
      if (key.startsWith(prefix) && (allowList == null || key in allowList)) {
        editor.remove(key)
      }
    }
    // All removals go out in one synchronous commit. With prefix "p." and allow list ["p.a"], of
    // keys p.a, p.b and q, only p.a is removed.
    editor.commit()
  }

  /** The values under the keys that start with prefix (and are in the allow list), lists and doubles decoded by their prefixes. */
  private fun getAllPrefs(prefix: String, allowList: List<String>?): Map<String, Any> {
    val prefs = HashMap<String, Any>()
    for ((key, value) in preferences.all) {
      if (key.startsWith(prefix) && (allowList == null || key in allowList) && value != null) {
        // Null values are skipped, sets become lists, and any other value is decoded by
        // transformPref, whose result is required to be non-null.
        prefs[key] = if (value is Set<*>) value.toList() else transformPref(value, channelHandler)!!
      }
    }
    return prefs
  }

  private fun removePref(key: String) {
    preferences.edit().remove(key).commit()
  }

  private fun setBoolPref(key: String, value: Boolean) {
    preferences.edit().putBoolean(key, value).commit()
  }

  private fun setDeprecatedStringListPref(key: String, value: List<String>) {
    // Stored as LIST_PREFIX followed by the Base64 form, which getAllPrefs recognises by that
    // prefix.
    preferences.edit().putString(key, LIST_PREFIX + channelHandler.serializeToBase64(value)).commit()
  }

  private fun setDoublePref(value: Double, key: String) {
    // The double is kept as text after DOUBLE_PREFIX, so 1.5 is stored as DOUBLE_PREFIX followed
    // by "1.5".
    preferences.edit().putString(key, DOUBLE_PREFIX + value).commit()
  }

  private fun setEncodedStringListPref(key: String, value: String) {
    // Stored as given, with no prefix check, unlike setStringPref.
    preferences.edit().putString(key, value).commit()
  }

  private fun setIntPref(key: String, value: Long) {
    // putLong keeps the full 64-bit range of the value.
    preferences.edit().putLong(key, value).commit()
  }

  /** A string that starts with a list or double prefix is refused: it would be read back as a list or a double. */
  private fun setStringPref(value: String, key: String) {
    if (value.startsWith(LIST_PREFIX) || value.startsWith(DOUBLE_PREFIX)) {
      throw IllegalArgumentException("StorageError: This string cannot be stored as it clashes with special identifier prefixes")
    }
    preferences.edit().putString(key, value).commit()
  }
}
