package unnamed

object MetadataFactory {
    @JvmStatic
    fun <T : Comparable<T>> coerceAtMost(value: T, maximumValue: T): T = value.coerceAtMost(maximumValue)

    @JvmStatic
    fun <T : Comparable<T>> coerceAtLeast(value: T, minimumValue: T): T = value.coerceAtLeast(minimumValue)
}
