/*
 * Exercises ProfileInstallerImpl under Robolectric. writePreferences and readPreferences must
 * round-trip a PreferencesSnapshot, and readPreferences must reject malformed data with
 * CorruptionException. reportResult and logCompressedProfileDiagnostic log under the
 * "ProfileInstaller" tag, and mapResult depends on the constructor's argument. splitIntoChunks
 * groups the buckets of a time range's histogram into chunks that fit a sample budget, or returns
 * null.
 */
package unnamed

import android.util.Log
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ProfileInstallerImplTest {
    @Test
    fun preferencesThroughBytes() {
        // The snapshot holds one key per value kind, an empty byte array included, so the round
        // trip covers each kind written here.
        val snapshot = PreferencesSnapshot(false).apply {
            put(PreferenceKey("bool"), true)
            put(PreferenceKey("float"), 1.5f)
            put(PreferenceKey("double"), 2.5)
            put(PreferenceKey("int"), 3)
            put(PreferenceKey("long"), 4L)
            put(PreferenceKey("string"), "text")
            put(PreferenceKey("set"), setOf("x", "y"))
            put(PreferenceKey("bytes"), byteArrayOf(1, 2))
            put(PreferenceKey("empty"), ByteArray(0))
        }
        val file = File.createTempFile("prefs", ".preferences_pb")
        file.outputStream().use { ProfileInstallerImpl.writePreferences(snapshot, it) }
        assertEquals(snapshot, FileInputStream(file).use { ProfileInstallerImpl.readPreferences(it) })

        // A default Value has no value case set, so it cannot be read back as any type and must
        // count as corruption.
        val noCase = PreferencesProto.Value.getDefaultInstance()
        file.writeBytes(PreferencesProto.PreferenceMap.newBuilder().putPreferences("key", noCase).build().toByteArray())
        assertThrows(CorruptionException::class.java) { FileInputStream(file).use { ProfileInstallerImpl.readPreferences(it) } }
        // These two bytes do not parse as a complete PreferenceMap, so parsing itself fails.
        file.writeBytes(byteArrayOf(0x0a, 0x7f))
        assertThrows(CorruptionException::class.java) { FileInputStream(file).use { ProfileInstallerImpl.readPreferences(it) } }
    }

    @Test
    fun reportResultAndMapResult() {
        // With argument 3, mapResult(42) gives 1. With 5, it passes 42 through unchanged.
        val installer = ProfileInstallerImpl(3)
        val cause = IOException("disk")
        installer.reportResult(7, cause)
        installer.reportResult(2, null)
        installer.reportResult(9, null)
        installer.logCompressedProfileDiagnostic()
        // The log entries appear in call order. Result 7 with a cause logs at ERROR and carries
        // the throwable. Result 2 logs at DEBUG with its name. Result 9 logs at DEBUG with an
        // empty message.
        assertEquals(
            listOf(
                listOf(Log.ERROR, "RESULT_IO_EXCEPTION", cause),
                listOf(Log.DEBUG, "RESULT_ALREADY_INSTALLED", null),
                listOf(Log.DEBUG, "", null),
                listOf(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null),
            ),
            ShadowLog.getLogsForTag("ProfileInstaller").map { listOf(it.type, it.msg, it.throwable) },
        )
        assertEquals(listOf(1, 42), listOf(installer.mapResult(42), ProfileInstallerImpl(5).mapResult(42)))
    }

    @Test
    fun splitIntoChunks() = runBlocking {
        // The adapter ignores the third argument and returns bucket counts for the window [start,
        // end) it is asked about.
        fun histogram(counts: (Long, Long) -> List<Long>): suspend (Long, Long, Long) -> List<Long> = { start, end, _ -> counts(start, end) }

        // 1000 ms buckets: a group is flushed where the next bucket would pass sampleBudget.
        val grouped = ProfileInstallerImpl.splitIntoChunks(0, 10_000, 10_000, 5, histogram { _, _ -> listOf(3L, 3L, 3L, 3L) + List(6) { 0L } })!!
        // With a budget of 5, any two buckets of 3 add up to 6 and pass it, so each non-empty
        // bucket closes a chunk alone. The last chunk runs on to 10_000 and takes in the six empty
        // buckets.
        assertEquals(listOf(listOf(1000L, 2000L, 3000L, 10_000L), listOf(3L, 3L, 3L, 3L), 4166L), listOf(grouped.boundaries, grouped.counts, grouped.spanMs))

        // Sixty-four buckets of 5 would each fill the budget, yet only 16 boundaries come back,
        // from 1000 to 16_000.
        val capped = ProfileInstallerImpl.splitIntoChunks(0, 64_000, 64_000, 5, histogram { _, _ -> List(64) { 5L } })!!
        assertEquals((1..16).map { it * 1000L }, capped.boundaries)

        // A too large first bucket of 2000 ms is read again on a window of its own span.
        val narrowed = ProfileInstallerImpl.splitIntoChunks(
            0, 128_000, 128_000, 5, histogram { start, end -> if (end - start > 2000) listOf(100L) + List(63) { 0L } else listOf(2L, 2L) },
        )!!
        // The narrowed read gives two buckets of 2, which fit together as one chunk of 4 ending at
        // 2000. The empty buckets after it add no boundary.
        assertEquals(listOf(listOf(2000L), listOf(4L)), listOf(narrowed.boundaries, narrowed.counts))

        // A range with no samples at all gives null rather than an empty split.
        assertNull(ProfileInstallerImpl.splitIntoChunks(0, 10_000, 10_000, 5, histogram { _, _ -> List(10) { 0L } }))
    }
}
