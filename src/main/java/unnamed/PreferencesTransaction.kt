package unnamed

import java.util.concurrent.atomic.AtomicBoolean

class PreferencesTransaction(
    private val delegate: suspend (PreferencesSnapshot) -> Any?,
    private val kind: Int,
) : suspend (PreferencesSnapshot) -> PreferencesSnapshot {

    override suspend fun invoke(prefs: PreferencesSnapshot): PreferencesSnapshot {
        return when (kind) {
            // Applies the transform and freezes the preferences it returns.
            0 -> {
                (delegate.invoke(prefs) as PreferencesSnapshot).also { (it.frozen.state as AtomicBoolean).set(true) }
            }
            // Runs the transform on a mutable copy and returns that copy.
            else -> {
                // The copy is made unfrozen so the transform can edit it, while the caller's
                // snapshot stays untouched because the map is copied first.
                val mutablePrefs = PreferencesSnapshot(prefs.asMap().toMutableMap(), false)
                delegate.invoke(mutablePrefs)
                mutablePrefs
            }
        }
    }
}
