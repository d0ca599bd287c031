package unnamed

/**
 * A page token of a read that resumes at a time: bit 0 is the flag, bits 1-44 the time in
 * milliseconds, the bits from 45 on a count of years read back.
 */
class ResumeToken(val usesOriginalStart: Boolean, val startTimeMillis: Long, val fallbackYears: Int) {
    fun encode(): String =
        ((fallbackYears.toLong() shl 45) or (startTimeMillis shl 1) or (if (usesOriginalStart) 1L else 0L)).toString()
}
