package unnamed

import androidx.datastore.preferences.PreferencesProto.Value.ValueCase

/** The branch of ProfileInstallerImpl.readPreferences for each value case, indexed by its ordinal. */
object ValueCaseMappings {
    private val order = listOf(
        ValueCase.BOOLEAN, ValueCase.FLOAT, ValueCase.DOUBLE, ValueCase.INTEGER, ValueCase.LONG,
        ValueCase.STRING, ValueCase.STRING_SET, ValueCase.BYTES, ValueCase.VALUE_NOT_SET,
    )

    @JvmField
    val table: IntArray = ValueCase.values().map { order.indexOf(it) + 1 }.toIntArray()
}
