package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions

/** Starts a stored string that holds a list. */
const val LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"

/** Starts a stored string that holds a double. */
const val DOUBLE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu"

/**
 * A stored value as the Dart side reads it: a list encoded on the platform (LIST_PREFIX) is decoded
 * with [codec], a JSON-encoded list (LIST_PREFIX + "!") stays text, a DOUBLE_PREFIX string becomes a
 * Double; other values are returned as they are.
 */
fun transformPref(value: Any?, codec: HealthChannelHandler): Any? {
    if (value is String) {
        if (value.startsWith(LIST_PREFIX)) {
            return if (value.startsWith("$LIST_PREFIX!")) value else codec.deserializeFromBase64(value.substring(LIST_PREFIX.length))
        }
        if (value.startsWith(DOUBLE_PREFIX)) {
            return value.substring(DOUBLE_PREFIX.length).toDouble()
        }
    }
    return value
}

/** The async API's store: the app's preferences DataStore, with the codec of lists encoded on the platform. */
class AsyncPreferencesStore(val context: Context) {
    val listCodec = HealthChannelHandler(24)

    val store: DataStore<PreferencesSnapshot>
        get() = PreferencesStoreProvider.get(context)

    /** The string stored under key, or null when there is none or the value is no string. */
    suspend fun getString(key: String, options: SharedPreferencesPigeonOptions): String? = readPreference(key, this, 3) as String?

    suspend fun putString(key: String, value: String) {
        edit { it.put(PreferenceKey(key), value) }
    }

    /** Runs block on a writable copy of the stored preferences and stores the copy. */
    suspend fun edit(block: suspend (PreferencesSnapshot) -> Any?) {
        store.updateData(PreferencesTransaction(PreferencesTransaction(block, 1), 0))
    }
}
