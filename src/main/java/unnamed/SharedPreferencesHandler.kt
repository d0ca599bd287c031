package unnamed

import android.content.Context
import android.util.Log
import io.flutter.plugins.sharedpreferences.SharedPreferencesApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar
import android.content.SharedPreferences
import kotlinx.coroutines.withContext

/** SharedPreferencesPlugin */
internal class SharedPreferencesHandler : FlutterPlugin, SharedPreferencesApi {
  private val channelHandler = HealthChannelHandler(24)
  private var context: Context? = null

  private val preferences: SharedPreferences by lazy(PluginLambda(2, this))

  // Dispatcher limited to one task at a time
  private val workQueue = sf.f.f(1)

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    // A registration failure is logged and swallowed, so attaching never fails over it. The plugin
    // then stays attached but unregistered.
    try {
      SharedPreferencesApiRegistrar().register(this, binding)
    } catch (ex: Exception) {
      Log.e("SharedPreferencesPlugin", "Received exception while setting up SharedPreferencesPlugin", ex)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Unlike registration, an exception thrown here is not caught.
    SharedPreferencesApiRegistrar().unregister(this, binding)
  }

  /**
   * Every operation below switches to the same workQueue, so they all share its one-at-a-time
   * limit. A helper called outside workQueue would lose that ordering.
   */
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
    // setDoublePref takes the value before the key, unlike most helpers here.
    return withContext(workQueue) { setDoublePref(value, key) }
  }

  override suspend fun setEncodedStringList(key: String, value: String) {
    return withContext(workQueue) { setEncodedStringListPref(key, value) }
  }

  override suspend fun setInt(key: String, value: Long) {
    return withContext(workQueue) { setIntPref(key, value) }
  }

  override suspend fun setString(key: String, value: String) {
    // setStringPref also takes the value first, then the key.
    return withContext(workQueue) { setStringPref(value, key) }
  }
}
