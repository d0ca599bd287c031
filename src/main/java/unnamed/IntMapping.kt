package unnamed

object IntMapping {
    /** Nothing in the program says what this maps; the value comes back unchanged. */
    fun convert(value: Int): Int = value
}
