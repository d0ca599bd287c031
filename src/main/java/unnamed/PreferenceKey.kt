package unnamed

/** The name a preference is stored under; keys are equal when their names are (DataStore's Preferences.Key role). */
class PreferenceKey<T>(val name: String) {
    override fun equals(other: Any?): Boolean = other is PreferenceKey<*> && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name
}
