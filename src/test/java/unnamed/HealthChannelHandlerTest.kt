/*
 * Exercises HealthChannelHandler in its many roles: JSON method codec, channel call handler,
 * preference summary source, and static helpers. The helpers cover Health Connect access, retried
 * reads, native library lookup in APKs and signature checks. Robolectric supplies the application
 * context, and a TemporaryFolder holds zip files that serve as APKs. GrowingSource feeds
 * invokeWithRetry records whose sample counts rise with each read, so the retry path can be traced
 * by counting reads. TrustedSignatures.certificates is global state, so the signature test resets
 * it in a finally block.
 */
package unnamed

import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.datastore.core.DataMigration
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandInMessenger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.ObjectInputStream
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HealthChannelHandlerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The handler's behaviour depends on this number, as the call-handler test shows with 17 and
     * 3; kind 0 is used for the codec and summary checks.
     */
    private val codec = HealthChannelHandler(0)

    private fun text(buffer: java.nio.ByteBuffer?) = StringCodec.decodeString(buffer)

    /**
     * Builds a record spanning the first hour after the epoch with one 60 bpm sample per second;
     * the id goes into manual-entry metadata, which is what excludeListed matches on.
     */
    private fun heartRate(samples: Int, id: String = "") = HeartRateRecord(
        Instant.EPOCH, null, Instant.EPOCH.plusSeconds(3600), null,
        List(samples) { HeartRateRecord.Sample(Instant.EPOCH.plusSeconds(it.toLong()), 60) },
        Metadata.manualEntryWithId(id),
    )

    @Test
    fun jsonMethodCodecRoundTripsCallsAndRejectsBadInput() {
        val args = mapOf("map" to mapOf("a" to 1), "list" to listOf(1, "b"), "n" to 2.5, "s" to "x", "none" to null)
        // A call encodes to JSON text and decodes back; arguments return as JSON values, so they
        // are compared through JSONObject.wrap text rather than as the original map.
        val decoded = codec.decodeMethodCall(codec.encodeMethodCall(MethodCall("write", args)))
        assertEquals("write", decoded.method)
        assertEquals(JSONObject.wrap(args).toString(), decoded.arguments.toString())
        // Null arguments survive the round trip as null, not as an empty object.
        assertNull(codec.decodeMethodCall(codec.encodeMethodCall(MethodCall("m", null))).arguments)

        assertEquals(7, codec.decodeEnvelope(codec.encodeSuccessEnvelope(7)))
        // An error envelope is a four-element JSON array: the string error, the code, a null, then
        // the message.
        assertEquals("[\"error\",\"code\",null,\"message\"]", text(codec.encodeErrorEnvelope("code", "message")))
        assertEquals("[\"topic\",\"event\",{\"k\":1}]", text(codec.encodeEventEnvelope("topic", "event", mapOf("k" to 1))))

        // Each bad input fails in a different way: text after the object, no method key, a
        // non-string method, and an array instead of an object; all throw
        // IllegalArgumentException.
        for (bad in listOf("{\"method\":\"m\"} x", "{\"args\":1}", "{\"method\":5}", "[\"m\"]")) {
            assertThrows(IllegalArgumentException::class.java) { codec.decodeMethodCall(StringCodec.encodeString(bad)) }
        }
    }

    @Test
    fun onMethodCallAnswersSuccessExceptKind17() {
        val messenger = StandInMessenger()
        MethodChannel(messenger, "flutter/deferredcomponent").setMethodCallHandler(HealthChannelHandler(17))
        MethodChannel(messenger, "other").setMethodCallHandler(HealthChannelHandler(3))
        // Kind 17 sends no reply to this call, which StandInMessenger reports as NO_REPLY, while
        // kind 3 answers with a success of null.
        assertSame(StandInMessenger.NO_REPLY, messenger.invokeMethod("flutter/deferredcomponent", "installDeferredComponent", null))
        assertNull(messenger.invokeMethod("other", "anything", null))
    }

    @Test
    fun withoutHealthConnectServiceStatusIsOneAndNoClientIsMade() {
        // No Health Connect package is installed under Robolectric, so the status is 1 and
        // creating a client throws.
        assertEquals(1, HealthChannelHandler.getSdkStatus(context, "com.google.android.apps.healthdata"))
        assertThrows(UnsupportedOperationException::class.java) { HealthChannelHandler.createClient(context) }
    }

    @Test
    fun accessLevelPermissionSetAndExclusions() {
        val read = HealthPermission.getReadPermission(HeartRateRecord::class)
        val write = HealthPermission.getWritePermission(HeartRateRecord::class)
        // Read plus write gives ALL, write alone gives OWN, and no permission gives NONE.
        assertEquals(AccessLevel.ALL, HealthChannelHandler.resolveAccess(setOf(write, read), HeartRateRecord::class))
        assertEquals(AccessLevel.OWN, HealthChannelHandler.resolveAccess(setOf(write), HeartRateRecord::class))
        assertEquals(AccessLevel.NONE, HealthChannelHandler.resolveAccess(emptySet<String>(), HeartRateRecord::class))

        // With the flag set, the filter holds just the given package as a data origin; without it
        // the set is empty.
        assertEquals(setOf(DataOrigin("app")), HealthChannelHandler.originFilterFor("app", true))
        assertTrue(HealthChannelHandler.originFilterFor("app", false).isEmpty())

        val records = listOf(heartRate(1, "a"), heartRate(1, "b"), heartRate(1, "c"))
        // An empty exclusion list returns the very same list instance; otherwise records whose
        // metadata ids are listed are dropped, keeping order.
        assertSame(records, HealthChannelHandler.excludeListed(emptyList<String>(), records))
        assertEquals(listOf(records[1]), HealthChannelHandler.excludeListed(listOf("a", "c"), records))
    }

    /** Returns up to pageSize records; every read's records hold ten samples more than the last read's. */
    private inner class GrowingSource(private val total: Int) : RecordSource {
        /**
         * Counts readRecords calls so the retry test can see how many reads were made.
         */
        var reads = 0

        override suspend fun readRecords(startTime: Long, endTime: Long, pageSize: Int, pageToken: String?): RecordsResult {
            reads++
            val records = List(minOf(pageSize, total)) { heartRate(reads * 10) }
            return RecordsResult(records, null, records.size)
        }

        /**
         * The retry path only calls readRecords; the other members fail if reached.
         */
        override suspend fun readAggregates(start: Long, end: Long, resolution: Long) = error("unused")
        override suspend fun nextRecordTime(start: Long, end: Long) = error("unused")
        override suspend fun readSummary(start: Long, end: Long) = error("unused")
        override fun filterByName(name: String) = error("unused")
    }

    /**
     * Runs invokeWithRetry on a fresh GrowingSource and pairs its LimitedRecords with the number
     * of reads the source saw.
     */
    private fun retry(total: Int, token: String?, budget: Int, sdk: Int): Pair<LimitedRecords, Int> = runBlocking {
        val source = GrowingSource(total)
        HealthChannelHandler.invokeWithRetry(source, 0, 1, total, token, budget, sdk) to source.reads
    }

    @Test
    fun invokeWithRetryShrinksTheLimitAtMostThreeTimes() {
        // 40 records of 10 samples, budget 100: limits 10, 5, 3 are each accepted, then retries stop.
        val (result, reads) = retry(40, null, 100, 33)
        // Four reads in all, the first plus three retries, and the kept batch has as many records
        // as the final limit of 3.
        assertEquals(listOf(3, 3, 4), listOf(result.recordLimit, result.batch.records.size, reads))
        // An origin filter (page token) stops retries below API 34 only.
        assertEquals(listOf(40, 1), retry(40, "token", 100, 33).let { listOf(it.first.recordLimit, it.second) })
        // On 34 the token does not stop retries, ending at limit 3 after four reads as without a
        // token.
        assertEquals(listOf(3, 4), retry(40, "token", 100, 34).let { listOf(it.first.recordLimit, it.second) })
        // One record over budget: below 34 a retry of limit 1 is tried (and not kept); on 34 the cap is 0.
        assertEquals(2, retry(1, null, 5, 33).second)
        assertEquals(1, retry(1, null, 5, 34).second)
    }

    /**
     * cleanUp records its name before it may throw, so the test can see that every cleanUp ran
     * even after an earlier one failed; migrate appends the name to the data.
     */
    private class Migration(val ran: MutableList<String>, val name: String, val fails: Boolean) : DataMigration<Any?> {
        override suspend fun shouldMigrate(currentData: Any?) = true
        override suspend fun migrate(currentData: Any?): Any? = "$currentData$name"
        override suspend fun cleanUp() {
            ran.add(name)
            if (fails) throw IllegalStateException(name)
        }
    }

    @Test
    fun forEachCollectedRunsEveryHandlerAndThrowsTheFirstFailure() {
        val ran = ArrayList<String>()
        val state = CollectorState()
        val producer = StoreInitializer(Mutex(), CompletionFlag(), state, FixedStateStore(null, 0))
        val items = listOf(Migration(ran, "A", true), Migration(ran, "B", false), Migration(ran, "C", true))
        // The first cleanUp failure is thrown, and later failures ride along as suppressed
        // exceptions.
        val thrown = assertThrows(IllegalStateException::class.java) { runBlocking { codec.forEachCollected(items, producer) } }
        assertEquals("A", thrown.message)
        assertEquals(listOf("C"), thrown.suppressed.map { it.message })
        assertEquals(listOf("A", "B", "C"), ran)
        // Data starts as null and each migrate appends its name, so the result is null followed by
        // ABC; all three migrations apply even though two cleanUps fail.
        assertEquals("nullABC", state.value)
    }

    private fun apk(name: String, vararg entries: String): String {
        val file = folder.newFile(name)
        // Entries are written with no content, since only entry names matter to the library
        // lookup.
        ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.closeEntry() } }
        return file.path
    }

    @Test
    fun nativeLibraryFinderReadsTheApks() {
        val info = context.applicationInfo
        info.sourceDir = apk("base.apk", "classes.dex")
        val split = apk("split.apk", "lib/x86/libfoo.so", "lib/arm64-v8a/libfoo.so", "lib/x86/libbar.so")
        info.splitSourceDirs = arrayOf(split)
        // The base APK comes first, then the splits.
        assertArrayEquals(arrayOf(info.sourceDir, split), HealthChannelHandler.getSourceDirs(context))
        // Only lib/<abi>/ directories holding libfoo.so count, giving both ABIs from the split.
        assertEquals(setOf("x86", "arm64-v8a"), HealthChannelHandler.findSupportedAbis(context, "libfoo.so").toSet())

        // ABIs are tried in the order given, so arm64-v8a wins over x86; the pair holds the open
        // ZipFile and its entry, and the caller closes the ZipFile.
        val holder = HealthChannelHandler.findApkWithLibrary(context, arrayOf("arm64-v8a", "x86"), "libfoo.so", NativeLibraryLoader())!!
        assertEquals("lib/arm64-v8a/libfoo.so", (holder.second as ZipEntry).name)
        (holder.first as ZipFile).close()
        // libbar.so sits only under x86, so asking for arm64-v8a alone finds nothing.
        assertNull(HealthChannelHandler.findApkWithLibrary(context, arrayOf("arm64-v8a"), "libbar.so", NativeLibraryLoader()))
    }

    @Test
    fun googleSignatureNeedsExactlyOneTrustedCertificate() {
        val trusted = byteArrayOf(1, 2, 3)
        // The certificate list is global, so the finally block empties it again for other tests.
        TrustedSignatures.certificates = arrayOf(KnownSignature(trusted))
        try {
            val info = PackageInfo().apply { packageName = "com.example"; signatures = arrayOf(Signature(trusted)) }
            assertTrue(HealthChannelHandler.isGoogleSigned(info))
            info.signatures = arrayOf(Signature(trusted), Signature(byteArrayOf(4)))
            // A second signature makes the check fail even while the trusted one is present.
            assertFalse(HealthChannelHandler.isGoogleSigned(info))
            // findMatchingSignature also returns null once the package has more than one
            // signature.
            assertNull(HealthChannelHandler.findMatchingSignature(info, KnownSignature(trusted)))
            // A null PackageInfo counts as not signed.
            assertFalse(HealthChannelHandler.isGoogleSigned(null))
        } finally {
            TrustedSignatures.certificates = arrayOf()
        }
    }

    @Test
    fun summaryIsTheTextOrEntryElseNotSet() {
        val edit = EditTextPreference(context)
        // An EditTextPreference with no text summarises as Not set; once text is set, the text
        // itself is the summary.
        assertEquals("Not set", HealthChannelHandler(18).getSummary(edit))
        edit.text = "5"
        assertEquals("5", HealthChannelHandler(18).getSummary(edit))

        val list = ListPreference(context)
        assertEquals("Not set", codec.getSummary(list))
        list.entries = arrayOf("One")
        list.entryValues = arrayOf("1")
        list.value = "1"
        // A ListPreference summarises as the entry label matching its value, not the stored value.
        assertEquals("One", codec.getSummary(list))
    }

    @Test
    fun serializeToBase64ReadsBackWithObjectInputStream() {
        // The output is Base64 text of standard Java serialization, so ObjectInputStream can read
        // it back.
        val encoded = codec.serializeToBase64(listOf("a", "b"))
        val bytes = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)
        assertEquals(listOf("a", "b"), ObjectInputStream(ByteArrayInputStream(bytes)).readObject())
    }
}
