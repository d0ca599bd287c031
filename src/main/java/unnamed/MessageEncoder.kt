/*
 * Declares a single mapping from an integer cause to an integer.
 */
package unnamed

interface MessageEncoder {
    fun mapResult(cause: Int): Int
}
