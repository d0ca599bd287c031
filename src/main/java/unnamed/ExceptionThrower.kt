/*
 * Every function here throws at once and never returns, hence the Nothing type. JvmStatic lets
 * Java code call them as static methods.
 */
package unnamed

/** Throws the exceptions that the code's checks report. */
object ExceptionThrower {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun failJoined(value: Any?, message: String): Nothing = throw IllegalArgumentException(value.toString() + message)

    @JvmStatic
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    /**
     * This throws rather than logs, with prefix placed before value's string form.
     */
    @JvmStatic
    fun log(value: Any?, prefix: String): Nothing = throw IllegalStateException(prefix + value)
}
