/*
 * Groups several unrelated helpers on one class that implements MessageEncoder, ResultReporter and
 * ChannelServer. The companion reads and writes a preferences snapshot as a PreferenceMap
 * protobuf, mapping each stored value type to one value case and back. It also splits a time range
 * into at most 16 chunks, using a count histogram that the caller supplies. Each instance carries
 * a mode: the messenger constructor fixes it at 17 and registers a method channel handler, and
 * mapResult is the only shown reader of mode. The other members log profile installer results,
 * read package signatures and Base64-encode a Java-serialized list.
 */
package unnamed

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Base64
import android.util.Log
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto.PreferenceMap
import androidx.datastore.preferences.PreferencesProto.StringSet
import androidx.datastore.preferences.PreferencesProto.Value as PreferenceValue
import androidx.datastore.preferences.protobuf.ByteString
import androidx.datastore.preferences.protobuf.CodedOutputStream
import androidx.datastore.preferences.protobuf.Internal
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import io.flutter.FlutterInjector
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.LinkedHashMap

class ProfileInstallerImpl : MessageEncoder, ResultReporter, ChannelServer {
    /**
     * Set once by whichever constructor runs. mapResult returns 1 for mode 3 and otherwise
     * delegates to IntMapping.
     */
    @JvmField
    val mode: Int

    constructor(messenger: BinaryMessenger) {
        mode = 17
        // The handler gets the same 17 and this instance. It is bound to the channel named
        // flutter/deferredcomponent with the standard method codec.
        val handler = HealthChannelHandler(17, this)
        MethodChannel(messenger, "flutter/deferredcomponent", StandardMethodCodec.INSTANCE).setMethodCallHandler(handler)
        FlutterInjector.instance()
        HashMap<Any?, Any?>()
    }

    constructor(mode: Int) {
        this.mode = mode
    }

    companion object {
        @JvmField
        var instance: ProfileInstallerImpl? = null

        @JvmField
        @Volatile
        var cachedInstance: ProfileInstallerImpl? = null

        @JvmField
        val VARIANT_1: ProfileInstallerImpl = ProfileInstallerImpl(1)
        @JvmField
        val VARIANT_2: ProfileInstallerImpl = ProfileInstallerImpl(2)
        @JvmField
        val VARIANT_3: ProfileInstallerImpl = ProfileInstallerImpl(3)
        @JvmField
        val VARIANT_4: ProfileInstallerImpl = ProfileInstallerImpl(4)
        @JvmField
        val VARIANT_5: ProfileInstallerImpl = ProfileInstallerImpl(5)
        @JvmField
        val VARIANT_7: ProfileInstallerImpl = ProfileInstallerImpl(7)
        @JvmField
        val VARIANT_8: ProfileInstallerImpl = ProfileInstallerImpl(8)
        @JvmField
        val VARIANT_9: ProfileInstallerImpl = ProfileInstallerImpl(9)

        /**
         * Builds a snapshot from a serialized PreferenceMap. The value case of each entry is
         * mapped through ValueCaseMappings.table to a branch number, and the typed value is stored
         * under a PreferenceKey with the entry's name. Any entry that cannot be typed aborts the
         * whole read with an exception, so no partial snapshot is returned.
         */
        @JvmStatic
        fun readPreferences(fileInputStream: FileInputStream): PreferencesSnapshot {
            // Any parse failure becomes CorruptionException, so callers see one error type for
            // unreadable files.
            val preferencesProto = try {
                PreferenceMap.parseFrom(fileInputStream)
            } catch (e: InvalidProtocolBufferException) {
                throw CorruptionException("Unable to parse preferences proto.", e)
            }
            val mutablePreferences = PreferencesSnapshot(false)
            mutablePreferences.ensureWritable()
            val preferencesMap: Map<*, *> = preferencesProto.getPreferencesMap()
            for ((key, entryValue) in preferencesMap) {
                val name = key as String
                val value = entryValue as PreferenceValue
                val valueCase = value.getValueCase()
                // A null value case means the case itself is missing
                when (if (valueCase == null) -1 else ValueCaseMappings.table[valueCase.ordinal]) {
                    -1 -> {
                        throw CorruptionException("Value case is null.", null)
                    }
                    1 -> {
                        mutablePreferences.put(PreferenceKey(name), value.getBoolean())
                    }
                    2 -> {
                        mutablePreferences.put(PreferenceKey(name), value.getFloat())
                    }
                    3 -> {
                        mutablePreferences.put(PreferenceKey(name), value.getDouble())
                    }
                    4 -> {
                        mutablePreferences.put(PreferenceKey(name), value.getInteger())
                    }
                    5 -> {
                        mutablePreferences.put(PreferenceKey(name), value.getLong())
                    }
                    6 -> {
                        mutablePreferences.put(PreferenceKey(name), value.getString())
                    }
                    7 -> {
                        val prefKey = PreferenceKey<Any>(name)
                        // The repeated strings become a Set, so duplicate strings in the file
                        // collapse to one entry.
                        val strings = value.getStringSet().getStringsList()
                        mutablePreferences.put(prefKey, strings.toSet())
                    }
                    8 -> {
                        val prefKey = PreferenceKey<Any>(name)
                        val bytes = value.getBytes()
                        val size = bytes.size()
                        val array: ByteArray
                        // An empty ByteString maps to the shared empty array. Otherwise the bytes
                        // are copied into a new array, so the stored array does not share storage
                        // with the parsed message.
                        if (size == 0) {
                            array = Internal.EMPTY_BYTE_ARRAY
                        } else {
                            array = ByteArray(size)
                            bytes.copyTo(array, 0)
                        }
                        mutablePreferences.put(prefKey, array)
                    }
                    9 -> {
                        // Branch 9 has no value to read, so it is rejected as corrupt, like a null
                        // case.
                        throw CorruptionException("Value not set.", null)
                    }
                    else -> {
                        // A table value outside -1 to 9 ends in NoWhenBranchMatchedException, not
                        // in CorruptionException.
                        throw NoWhenBranchMatchedException()
                    }
                }
            }
            // The result is a new snapshot built with true over a copy of the filled map, so later
            // changes to the working snapshot do not reach it.
            return PreferencesSnapshot(LinkedHashMap(mutablePreferences.asMap()), true)
        }

        /**
         * Serializes a snapshot as the inverse of readPreferences. The runtime type of each value
         * picks one setter, checked in the order Boolean, Float, Double, Int, Long, String, Set,
         * ByteArray. Set elements are cast to String, so a non-String element throws
         * ClassCastException. Any other type throws IllegalStateException naming its class. If obj
         * is not a PreferencesSnapshot, the first cast fails.
         */
        @JvmStatic
        fun writePreferences(obj: Any?, output: OutputStream): Unit {
            val preferencesMap = (obj as PreferencesSnapshot).asMap()
            val preferencesBuilder = PreferenceMap.newBuilder()
            for ((key, value) in preferencesMap) {
                val name: String = key.name
                val preferenceValue: PreferenceValue
                if (value is Boolean) {
                    val newBuilder = PreferenceValue.newBuilder()
                    newBuilder.setBoolean(value)
                    preferenceValue = newBuilder.build() as PreferenceValue
                } else if (value is Float) {
                    val newBuilder2 = PreferenceValue.newBuilder()
                    newBuilder2.setFloat(value)
                    preferenceValue = newBuilder2.build() as PreferenceValue
                } else if (value is Double) {
                    val newBuilder3 = PreferenceValue.newBuilder()
                    newBuilder3.setDouble(value)
                    preferenceValue = newBuilder3.build() as PreferenceValue
                } else if (value is Int) {
                    val newBuilder4 = PreferenceValue.newBuilder()
                    newBuilder4.setInteger(value)
                    preferenceValue = newBuilder4.build() as PreferenceValue
                } else if (value is Long) {
                    val newBuilder5 = PreferenceValue.newBuilder()
                    newBuilder5.setLong(value)
                    preferenceValue = newBuilder5.build() as PreferenceValue
                } else if (value is String) {
                    val newBuilder8 = PreferenceValue.newBuilder()
                    newBuilder8.setString(value)
                    preferenceValue = newBuilder8.build() as PreferenceValue
                } else if (value is Set<*>) {
                    val newBuilder6 = PreferenceValue.newBuilder()
                    val newBuilder7 = StringSet.newBuilder()
                    newBuilder7.addAllStrings(value.map { it as String })
                    newBuilder6.setStringSet(newBuilder7.build() as StringSet)
                    preferenceValue = newBuilder6.build() as PreferenceValue
                } else {
                    if (value !is ByteArray) {
                        throw IllegalStateException(
                            "PreferencesSerializer does not support type: " + value.javaClass.name
                        )
                    }
                    val newBuilder9 = PreferenceValue.newBuilder()
                    val bytes = ByteString.copyFrom(value, 0, value.size)
                    newBuilder9.setBytes(bytes)
                    preferenceValue = newBuilder9.build() as PreferenceValue
                }
                preferencesBuilder.putPreferences(name, preferenceValue)
            }
            val it = preferencesBuilder.build() as PreferenceMap
            // The coder buffer is sized to the message but capped at 4096. A 200-byte map gets a
            // 200-byte buffer, and a 10000-byte map gets a 4096-byte one that is written out as it
            // fills.
            val serializedSize: Int = it.getSerializedSize()
            val bufferSize: Int
            if (serializedSize > 4096) {
                bufferSize = 4096
            } else {
                bufferSize = serializedSize
            }
            val up = CodedOutputStream.newInstance(output, bufferSize)
            it.writeTo(up)
            // flush() writes only the bytes still buffered after writeTo.
            up.flush()
            return Unit
        }

        /**
         * Plans chunk boundaries from start toward end. It reads bucketed counts for one window
         * that reaches at most maxChunkSize past start (maxChunkSize is raised to 1000 if
         * smaller). It then groups consecutive buckets so that each group's count stays within
         * sampleBudget. It returns null when the window holds no counts. Otherwise it returns a
         * ChunkPlan of group end points, the count of each group and a span scaled from the sample
         * density. It stops early after 16 groups or at a bucket that alone exceeds the budget, so
         * a plan can cover less than the window.
         */
        suspend fun splitIntoChunks(
            start: Long,
            end: Long,
            maxChunkSize: Long,
            sampleBudget: Int,
            readHistogram: suspend (Long, Long, Long) -> List<Long>,
            retryDepth: Int = 0,
            skipLarge: Boolean = true,
        ): ChunkPlan? {
            var chunkSize: Long = maxChunkSize

            // Ensure a reasonable window size (min 1000)
            if (chunkSize < 1000L) chunkSize = 1000L

            val rangeEnd: Long = Math.min(end, chunkSize + start)
            // Aims at 64 buckets per window, rounded up, but never narrower than 1000. Example:
            // start 0, end 100000, maxChunkSize 50000 gives rangeEnd 50000 and a width of (50000 +
            // 63) / 64 = 781, which is raised to 1000. A 200000-wide window gives 3125.
            var bucketWidth: Long = (rangeEnd - start + 63L) / 64L
            if (bucketWidth < 1000L) bucketWidth = 1000L

            val histogram = readHistogram(start, rangeEnd, bucketWidth)
            var totalCount: Long = 0L
            for (histogramValue in histogram) {
                totalCount += (histogramValue as Number).toLong()
            }
            // An empty histogram and all-zero counts both return null, which also keeps the
            // division below from using a zero total.
            if (totalCount == 0L) return null

            val range: Long = rangeEnd - start
            // Scales sampleBudget to the window's density. Example: sampleBudget 100, range 50000, total 2500
            // gives 2000; results below 1000 are clamped to 1000.
            val estimatedSpan: Double = (sampleBudget.toDouble() * range.toDouble()) / totalCount.toDouble()
            val chunkSpanMs: Long = if (estimatedSpan < 1000.0) 1000L else estimatedSpan.toLong()

            val chunkPoints = ArrayList<Long>()
            val chunkSizes = ArrayList<Long>()
            var chunkStart: Long = start
            var currentSize: Long = 0L
            var chunkIndex: Int = 0

            for (histogramValue in histogram) {
                val blockSize: Long = (histogramValue as Number).toLong()
                // Bucket bounds come from the loop position, not from readHistogram. The last
                // bucket is clipped to rangeEnd.
                val blockStart: Long = chunkIndex * bucketWidth + start
                val blockEnd: Long = Math.min(rangeEnd, blockStart + bucketWidth)
                chunkIndex++

                // If block too large and skipping allowed
                if (blockSize > sampleBudget && skipLarge) {
                    // An oversized bucket after the first one ends the plan just before that
                    // bucket. The pending group is recorded only if it starts before this bucket.
                    if (blockStart > start) {
                        if (blockStart > chunkStart) {
                            chunkPoints.add(blockStart)
                            chunkSizes.add(currentSize)
                        }
                        return ChunkPlan(chunkPoints, chunkSizes, chunkSpanMs)
                    }
                    // The first bucket alone is too large: retry on a narrower window, at most three times
                    if (retryDepth < 3) {
                        val blockSpan: Long = blockEnd - blockStart
                        if (blockSpan > 1000L) {
                            // The retry keeps start and end but narrows the window to this first
                            // bucket's span, so the new histogram has finer buckets. skipLarge
                            // falls back to its default of true. If the retry finds no counts, the
                            // oversized bucket is returned as the only chunk.
                            val retried = splitIntoChunks(start, end, blockSpan, sampleBudget, readHistogram, retryDepth = retryDepth + 1)
                            if (retried != null) {
                                return retried
                            }
                            return ChunkPlan(listOf(blockEnd), listOf(blockSize), chunkSpanMs)
                        }
                    }
                    // When no retry happens, because the depth is used up or the bucket is at most
                    // 1000 wide, the single oversized bucket becomes the whole plan.
                    return ChunkPlan(listOf(blockEnd), listOf(blockSize), chunkSpanMs)
                }

                // Space check: if adding exceeds max, flush current group
                if (currentSize > 0L && currentSize + blockSize > sampleBudget) {
                    chunkPoints.add(blockStart)
                    chunkSizes.add(currentSize)
                    // Reaching 16 points returns at once and leaves the rest of the window
                    // unplanned.
                    if (chunkPoints.size == 16) {
                        return ChunkPlan(chunkPoints, chunkSizes, chunkSpanMs)
                    }
                    currentSize = 0L
                    chunkStart = blockStart
                }

                currentSize += blockSize

                // If still too large: split at block boundaries
                if (currentSize > sampleBudget) {
                    chunkPoints.add(blockEnd)
                    chunkSizes.add(currentSize)
                    if (chunkPoints.size == 16 || blockEnd == rangeEnd) {
                        return ChunkPlan(chunkPoints, chunkSizes, chunkSpanMs)
                    }
                    currentSize = 0L
                    chunkStart = blockEnd
                }
            }

            // Add the last group
            chunkPoints.add(rangeEnd)
            chunkSizes.add(currentSize)
            return ChunkPlan(chunkPoints, chunkSizes, chunkSpanMs)
        }
    }

    override fun logCompressedProfileDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Turns a result code into its name and logs it. Codes 6, 7 and 8 go to the error log with
     * cause, which must then be a Throwable or null. Every other code goes to the debug log, and
     * an unlisted code logs an empty name.
     */
    override fun reportResult(result: Int, cause: Any?) {
        val resultName: String
        when (result) {
            1 -> resultName = "RESULT_INSTALL_SUCCESS"
            2 -> resultName = "RESULT_ALREADY_INSTALLED"
            3 -> resultName = "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> resultName = "RESULT_NOT_WRITABLE"
            5 -> resultName = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> resultName = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> resultName = "RESULT_IO_EXCEPTION"
            8 -> resultName = "RESULT_PARSE_EXCEPTION"
            10 -> resultName = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> resultName = "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> resultName = ""
        }
        if ((result == 6 || result == 7) || result == 8) {
            Log.e("ProfileInstaller", resultName, cause as Throwable?)
        } else {
            Log.d("ProfileInstaller", resultName)
        }
    }

    override fun mapResult(cause: Int): Int {
        when (mode) {
            3 -> return 1
            else -> return IntMapping.convert(cause)
        }
    }

    /**
     * Throws NameNotFoundException when packageName is not installed. The returned array may be
     * null.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(packageManager: PackageManager, packageName: String): Array<Signature>? {
        return packageManager.getPackageInfo(packageName, 64).signatures
    }

    fun encodeListToBase64(list: List<*>): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
        // Every element of list must be serializable or writeObject throws. The flush pushes the
        // object stream's buffered bytes into the byte array before it is read.
        objectOutputStream.writeObject(list)
        objectOutputStream.flush()
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0)
    }
}
