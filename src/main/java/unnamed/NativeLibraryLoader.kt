package unnamed

import android.util.Log
import java.util.Locale

/** Logs the steps of finding a native library in the app's APKs. */
class NativeLibraryLoader {
    fun log(format: String, vararg args: Any?) {
        Log.d("NativeLibraryLoader", String.format(Locale.US, format, *args))
    }
}
