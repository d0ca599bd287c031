/*
 * Combines Flutter platform-channel plumbing with Health Connect helpers. An instance encodes and
 * decodes JSON method calls and reply or event envelopes through JsonConverter and StringCodec,
 * and its kind field picks how onMethodCall and getSummary behave. Companion functions find native
 * libraries inside the base and split APKs, decide whether a Health Connect client can be built,
 * map granted permissions to access levels, match package signatures against TrustedSignatures,
 * and retry record reads with smaller limits. getSourceDirs feeds both APK scans, and getSdkStatus
 * drives createClient.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.impl.HealthConnectClientUpsideDownImpl
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.gympulse.gympulse.R
import io.flutter.plugin.common.BinaryMessenger.BinaryReply
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.nio.ByteBuffer
import java.util.regex.Pattern
import java.util.zip.ZipFile
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The kind value is only read by onMethodCall and getSummary; the codec, envelope and
 * serialization methods behave the same for every kind.
 */
class HealthChannelHandler(
    val kind: Int
) : MessageCodec<Any>, MethodCallHandler, ReplyCodec, StreamHandler, ChannelServer {

    /**
     * The extra argument is discarded, so this builds the same object as the primary constructor.
     */
    constructor(kind: Int, extra: Any?) : this(kind)

    companion object {
        @JvmField
        var instance: HealthChannelHandler? = null
        @JvmField
        var logger: Any? = null
        @JvmField
        var cached: HealthChannelHandler? = null
        @JvmField
        var pending: HealthChannelHandler? = null
        // These preset instances use kinds 1, 2 and 4 through 9. None of them is 12, 17 or 18, so
        // they all take the default branches in onMethodCall and getSummary.
        @JvmField
        val kindOne = HealthChannelHandler(1)
        @JvmField
        val kindTwo = HealthChannelHandler(2)
        @JvmField
        val kindFour = HealthChannelHandler(4)
        @JvmField
        val kindFive = HealthChannelHandler(5)
        @JvmField
        val kindSix = HealthChannelHandler(6)
        @JvmField
        val kindSeven = HealthChannelHandler(7)
        @JvmField
        val kindEight = HealthChannelHandler(8)
        @JvmField
        val kindNine = HealthChannelHandler(9)

        // A null argument does nothing and an IOException from close is swallowed;
        // findSupportedAbis relies on this to release each ZipFile.
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                    // ignored
                }
            }
        }

        // An empty excluded list returns the same items list object, not a copy. Otherwise it
        // builds a new list of the items whose metadata id is not in excluded; for example,
        // excluded ["a"] over records with ids a, b, c keeps b and c. Every item must be a Record,
        // or the cast throws.
        @JvmStatic
        fun excludeListed(excluded: List<*>, items: List<*>): List<*> {
            if (excluded.isEmpty()) {
                return items
            }
            val kept = ArrayList<Any?>()
            for (item in items) {
                if (!excluded.contains((item as Record).metadata.id)) {
                    kept.add(item)
                }
            }
            return kept
        }

        // Searches the APKs in getSourceDirs order, base first, and for each one tries the abis in
        // array order, so the earliest matching ABI in the earliest APK wins. The returned holder
        // keeps the ZipFile open, so the caller owns closing it. APKs without a match are closed,
        // and if all five open attempts fail that APK is skipped.
        @JvmStatic
        fun findApkWithLibrary(
            context: Context,
            abis: Array<String>,
            libraryName: String,
            loader: NativeLibraryLoader
        ): SharedHolder? {
            for (sourceDir in getSourceDirs(context)) {
                var file: ZipFile? = null
                // Opening the APK may fail transiently, so it is tried up to five times.
                var attempt = 0
                while (attempt++ < 5) {
                    try {
                        file = ZipFile(File(sourceDir), ZipFile.OPEN_READ)
                    } catch (e: IOException) {
                        continue
                    }
                    break
                }
                if (file != null) {
                    var pass = 0
                    while (pass++ < 5) {
                        for (abi in abis) {
                            val separator = File.separatorChar
                            // With a '/' separator, abi "arm64-v8a" and libraryName "libfoo.so"
                            // give "lib/arm64-v8a/libfoo.so".
                            val entryName = "lib" + separator + abi + separator + libraryName
                            loader.log("Looking for %s in APK %s...", entryName, sourceDir)
                            val entry = file.getEntry(entryName)
                            if (entry != null) {
                                val holder = SharedHolder(3, false)
                                holder.first = file
                                holder.second = entry
                                return holder
                            }
                        }
                    }
                    try {
                        file.close()
                    } catch (e: IOException) {
                        // ignored
                    }
                }
            }
            return null
        }

        // A status of 1 throws UnsupportedOperationException, and a status of 2 throws
        // IllegalStateException through error(). Any other status builds a client: the platform
        // implementation on API 34 and up, otherwise one bound to the provider package.
        @JvmStatic
        fun createClient(context: Context): HealthConnectClient? {
            val status = getSdkStatus(context, "com.google.android.apps.healthdata")
            if (status == 1) {
                throw UnsupportedOperationException("SDK version too low or running in a profile")
            }
            if (status != 2) {
                if (Build.VERSION.SDK_INT >= 34) {
                    return HealthConnectClientUpsideDownImpl(context)
                }
                return HealthConnectClient.getOrCreate(context, "com.google.android.apps.healthdata")
            }
            error("Service not available")
            return null
        }

        // API 34 and up defer to PackageCompat. Below 28 the result is 1. From 28 to 33 it returns
        // 1 when profiles are unsupported and 3 only when the package is installed and enabled,
        // passes the version check and exposes the bind service. Every other case, such as a
        // missing, disabled or outdated package or no service, yields 2.
        @JvmStatic
        fun getSdkStatus(context: Context, packageName: String): Int {
            val sdkInt = Build.VERSION.SDK_INT
            if (34 <= sdkInt) {
                return PackageCompat.platformSdkStatus(context)
            }
            if (28 <= sdkInt && sdkInt < 34) {
                val packageManager = context.packageManager
                val info = PackageCompat.getPackageInfo(packageManager, packageName)
                if (info != null) {
                    val applicationInfo = info.applicationInfo
                    if (applicationInfo != null && applicationInfo.enabled) {
                        if (!PackageCompat.isProfileSupported(packageManager, packageName)) {
                            return 1
                        }
                        // Inside this branch sdkInt is always at least 28, so the long version
                        // code is the one read.
                        val versionCode =
                            if (sdkInt >= 28) PackageInfoCompat.getLongVersionCode(info) else info.versionCode.toLong()
                        // The minimum version applies only to the provider package; any other
                        // package name skips straight to the service query.
                        if (packageName != "com.google.android.apps.healthdata" || versionCode >= 68623L) {
                            val intent = Intent()
                            intent.setPackage(packageName)
                            intent.action = "androidx.health.ACTION_BIND_HEALTH_DATA_SERVICE"
                            val services = packageManager.queryIntentServices(intent, 0)
                            if (!services.isEmpty()) {
                                return 3
                            }
                        }
                    }
                }
                return 2
            }
            return 1
        }

        // Collects the directory names between "lib/" and the library name across all APKs. For
        // example, "lib/x86_64/libfoo.so" yields "x86_64", while "lib/a/b/libfoo.so" does not
        // match because the group excludes the separator. The HashSet removes duplicates between
        // base and split APKs, so the array order is unspecified. Unreadable APKs are skipped.
        @JvmStatic
        fun findSupportedAbis(context: Context, libraryName: String): Array<String> {
            val separator = File.separatorChar
            val pattern = Pattern.compile("lib" + separator + "([^\\" + separator + "]*)" + separator + libraryName)
            val abis = HashSet<String>()
            for (sourceDir in getSourceDirs(context)) {
                val file = try {
                    ZipFile(File(sourceDir), ZipFile.OPEN_READ)
                } catch (e: IOException) {
                    continue
                }
                val entries = file.entries()
                while (entries.hasMoreElements()) {
                    val matcher = pattern.matcher(entries.nextElement().name)
                    if (matcher.matches()) {
                        abis.add(matcher.group(1))
                    }
                }
                closeQuietly(file)
            }
            return abis.toTypedArray()
        }

        // The read permission is checked first, so a grant of both read and write gives ALL. A
        // write grant alone gives OWN, and neither gives NONE.
        @JvmStatic
        fun resolveAccess(grantedPermissions: Set<*>, recordKind: KClass<out Record>): AccessLevel {
            if (grantedPermissions.contains(HealthPermission.getReadPermission(recordKind))) {
                return AccessLevel.ALL
            }
            if (grantedPermissions.contains(HealthPermission.getWritePermission(recordKind))) {
                return AccessLevel.OWN
            }
            return AccessLevel.NONE
        }

        // When ownAppOnly is true the result holds one DataOrigin for packageName; otherwise it is
        // an empty set.
        @JvmStatic
        fun originFilterFor(packageName: String, ownAppOnly: Boolean): Set<DataOrigin> {
            if (ownAppOnly) {
                return setOf(DataOrigin(packageName))
            }
            return emptySet()
        }

        // The base APK always comes first, followed by any splits; a null or empty split array
        // gives a one-element array.
        @JvmStatic
        fun getSourceDirs(context: Context): Array<String> {
            val applicationInfo = context.applicationInfo
            val splitSourceDirs = applicationInfo.splitSourceDirs
            if (splitSourceDirs != null && splitSourceDirs.size != 0) {
                val dirs = arrayOfNulls<String>(splitSourceDirs.size + 1)
                dirs[0] = applicationInfo.sourceDir
                System.arraycopy(splitSourceDirs, 0, dirs, 1, splitSourceDirs.size)
                // The cast holds because every slot is filled: slot 0 by sourceDir and the rest by
                // arraycopy.
                @Suppress("UNCHECKED_CAST")
                return dirs as Array<String>
            }
            return arrayOf(applicationInfo.sourceDir)
        }

        // A null signature array returns null, and more than one signature logs a warning and
        // returns null. Otherwise the single signature is wrapped in a PackageSignature and
        // compared by equals with each known entry, and the first match in argument order is
        // returned.
        @JvmStatic
        fun findMatchingSignature(info: PackageInfo, vararg known: KnownSignature): KnownSignature? {
            val signatures = info.signatures
            if (signatures != null) {
                if (signatures.size != 1) {
                    Log.w("GoogleSignatureVerifier", "Package has more than one signature.")
                    return null
                }
                val actual = PackageSignature(signatures[0].toByteArray())
                for (index in known.indices) {
                    if (known[index] == actual) {
                        return known[index]
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun isGoogleSigned(info: PackageInfo?): Boolean {
            var matchAll = true
            if (info != null &&
                ("com.android.vending" == info.packageName || "com.google.android.gms" == info.packageName)
            ) {
                // Play Store and Play services only match every known key when installed as system apps.
                val applicationInfo = info.applicationInfo
                // A missing applicationInfo also leaves matchAll false, so only the first trusted
                // certificate is accepted for these two packages.
                matchAll = applicationInfo != null && (applicationInfo.flags and 0x81) != 0
            }
            return info != null && info.signatures != null &&
                (if (matchAll) {
                    // Any package other than the two named ones keeps matchAll true and is
                    // accepted against every entry of TrustedSignatures.certificates.
                    findMatchingSignature(info, *TrustedSignatures.certificates)
                } else {
                    findMatchingSignature(info, TrustedSignatures.certificates[0])
                }) != null
        }

        // Reads once with maxResults, then runs up to three retries, but only when dataOrigin is
        // null or the platform pages (API 34 and up). Each retry asks pageEndIndex for a smaller
        // limit based on per-record sample counts and stops when it gets null, a limit above
        // maxLimit, or a reread that returns no fewer records. For example, 10 records on API 34
        // give maxLimit 9; a candidate of 6 that returns 7 records is kept, with limit 6 and one
        // attempt used.
        suspend fun invokeWithRetry(
            source: RecordSource,
            startTime: Long,
            endTime: Long,
            maxResults: Int,
            dataOrigin: String?,
            pageSize: Int,
            sdkInt: Int
        ): LimitedRecords {
            var limit = maxResults
            var result = source.readRecords(startTime, endTime, limit, dataOrigin)
            val platformPaging = sdkInt >= 34
            var attempt = 0

            // Retry with a smaller limit while that still shrinks the number of returned records.
            while (attempt < 3 && (dataOrigin == null || platformPaging)) {
                // With platform paging the candidate must be strictly below the record count;
                // below API 34 it may equal the count.
                val maxLimit = if (platformPaging) result.records.lastIndex else result.records.size
                val sizes = result.records.map { it.samples.size }
                val candidate = pageEndIndex(sizes, pageSize) ?: break
                if (candidate > maxLimit) {
                    break
                }
                val retried = source.readRecords(startTime, endTime, candidate, dataOrigin)
                if (retried.records.size < result.records.size) {
                    attempt++
                    result = retried
                    limit = candidate
                } else {
                    break
                }
            }

            return LimitedRecords(result, limit)
        }
    }

    /**
     * Builds {"method": ..., "args": ...}. JSONException from building it is rethrown as
     * IllegalArgumentException.
     */
    override fun encodeMethodCall(call: MethodCall): ByteBuffer? {
        return try {
            val envelope = JSONObject()
            envelope.put("method", call.method)
            envelope.put("args", JsonConverter.toJsonValue(call.arguments))

            val message = JsonConverter.toJsonValue(envelope)
            // A String from JsonConverter is quoted so the payload stays a valid JSON string
            // literal; any other value is written through toString.
            if (message is String) {
                StringCodec.encodeString(JSONObject.quote(message))
            } else {
                StringCodec.encodeString(message.toString())
            }
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
    }

    /**
     * A success reply is a one-element array, which is the length-1 case that decodeEnvelope
     * unwraps.
     */
    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer? {
        val envelope = JSONArray().put(JsonConverter.toJsonValue(result))
        val message = JsonConverter.toJsonValue(envelope)
        return if (message is String) {
            StringCodec.encodeString(JSONObject.quote(message))
        } else {
            StringCodec.encodeString(message.toString())
        }
    }

    /**
     * Produces a four-element array: "error", the code, a JSON null and the message.
     */
    override fun encodeErrorEnvelope(code: String, message: String): ByteBuffer? {
        val envelope = JSONArray()
            .put("error")
            .put(JsonConverter.toJsonValue(code))
            .put(JSONObject.NULL)
            .put(JsonConverter.toJsonValue(message))

        val serialized = JsonConverter.toJsonValue(envelope)
        return if (serialized is String) {
            StringCodec.encodeString(JSONObject.quote(serialized))
        } else {
            StringCodec.encodeString(serialized.toString())
        }
    }

    /**
     * Produces the array [topic, eventName, payload], with payload converted through
     * JsonConverter.
     */
    override fun encodeEventEnvelope(topic: String, eventName: String, payload: Any?): ByteBuffer? {
        val envelope = JSONArray()
            .put(topic)
            .put(JsonConverter.toJsonValue(eventName))
            .put(JsonConverter.toJsonValue(payload))

        val json = JsonConverter.toJsonValue(envelope)
        return if (json is String) {
            StringCodec.encodeString(JSONObject.quote(json))
        } else {
            StringCodec.encodeString(json.toString())
        }
    }

    override fun reset() {}

    override fun onReplyAck(messageId: Int, acknowledged: Any?) {}

    /**
     * A null buffer leaves parsed null and ends in "Invalid method call: null". Any text left
     * after the first JSON value is rejected. A missing "method" key makes get throw
     * JSONException, which surfaces as "Invalid JSON", and a JSON null for "args" becomes a Kotlin
     * null.
     */
    override fun decodeMethodCall(buffer: ByteBuffer?): MethodCall {
        return try {
            val parsed: Any? = if (buffer == null) {
                null
            } else {
                val text = StringCodec.decodeString(buffer)
                val tokenizer = JSONTokener(text)
                val element = tokenizer.nextValue()

                if (tokenizer.more()) {
                    throw IllegalArgumentException("Invalid JSON")
                }
                element
            }

            if (parsed is JSONObject) {
                val method = parsed["method"]
                val rawArgs = parsed.opt("args")
                val args = if (rawArgs == JSONObject.NULL) null else rawArgs

                if (method is String) {
                    MethodCall(method, args)
                } else {
                    throw IllegalArgumentException("Invalid method call: $parsed")
                }
            } else {
                throw IllegalArgumentException("Invalid method call: $parsed")
            }
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
    }

    /**
     * Returns normally only for a one-element array, with JSON null mapped to null. A
     * three-element array whose first entry is a String and whose second is a String or null
     * throws FlutterException; for example, ["ERR","boom",null] gives
     * FlutterException("ERR","boom",null). Every other shape throws IllegalArgumentException.
     */
    override fun decodeEnvelope(buffer: ByteBuffer?): Any? {
        return try {
            val text = StringCodec.decodeString(buffer)
            val tokenizer = JSONTokener(text)
            val parsed = tokenizer.nextValue()

            if (tokenizer.more()) {
                throw IllegalArgumentException("Invalid JSON")
            }

            try {
                if (parsed is JSONArray) {
                    if (parsed.length() == 1) {
                        val result = parsed.opt(0)
                        return if (result == JSONObject.NULL) null else result
                    }

                    if (parsed.length() == 3) {
                        val code = parsed[0]
                        val messageValue = parsed.opt(1)
                        val message = if (messageValue == JSONObject.NULL) null else messageValue
                        val detailsValue = parsed.opt(2)
                        val details = if (detailsValue == JSONObject.NULL) null else detailsValue

                        if (code is String && (message == null || message is String)) {
                            throw FlutterException(code, message, details)
                        }
                    }
                }

                throw IllegalArgumentException("Invalid envelope: $parsed")
            } catch (e: JSONException) {
                throw IllegalArgumentException("Invalid JSON", e)
            }
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
    }

    private fun ignoreCall(call: MethodCall, result: MethodChannel.Result) {}

    /**
     * Every kind except 17 answers with success(null); kind 17 sends no reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            12 -> result.success(null)
            17 -> {}

            else -> {
                result.success(null)
            }
        }
    }

    override fun onMessage(buffer: ByteBuffer?, reply: BinaryReply?) {
        StringCodec.decodeString(buffer)
    }

    /**
     * Passes items and an empty handler list to the producer through a MigrationTransform.
     * Afterwards cleanUp runs on every handler in the list, even when earlier ones throw. If the
     * first and third of three handlers fail, the first error is thrown with the third attached as
     * suppressed.
     */
    suspend fun forEachCollected(items: List<Any?>, producer: StoreInitializer) {
        val handlers = ArrayList<MigrationCleanUp>()
        producer.produce(MigrationTransform(items, handlers, null, 0))

        var failure: Throwable? = null
        for (handler in handlers) {
            try {
                handler.cleanUp()
            } catch (error: Throwable) {
                // Keep running the remaining handlers; later failures are attached as suppressed.
                val first = failure
                if (first == null) {
                    failure = error
                } else {
                    first.addSuppressed(error)
                }
            }
        }

        val thrown = failure
        if (thrown != null) throw thrown
    }

    /**
     * Uses standard Java serialization, so every element must be Serializable. An IOException,
     * such as NotSerializableException, is wrapped in a RuntimeException.
     */
    fun serializeToBase64(items: List<Any?>): String {
        return try {
            val output = ByteArrayOutputStream()
            val stream = ObjectOutputStream(output)
            stream.writeObject(items)
            stream.flush()
            Base64.encodeToString(output.toByteArray(), Base64.DEFAULT)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /** Reads back a list that serializeToBase64 wrote; only classes of java.util and java.lang are resolved. */
    fun deserializeFromBase64(text: String): List<*> {
        // Lists whose elements come from other packages, even if serializeToBase64 wrote them,
        // fail here with ClassNotFoundException.
        val input = object : ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT))) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                if (!desc.name.startsWith("java.util.") && !desc.name.startsWith("java.lang.")) {
                    throw ClassNotFoundException(desc.name)
                }
                return super.resolveClass(desc)
            }
        }
        // use closes the stream even when reading fails, and a top-level object that is not a List
        // throws ClassCastException.
        return input.use { it.readObject() as List<*> }
    }

    /**
     * Kind 18 treats pref as an EditTextPreference and shows its text. Every other kind casts it
     * to a ListPreference and shows the selected entry. A null or empty value falls back to the
     * not_set string.
     */
    fun getSummary(pref: Preference): CharSequence? {
        return when (kind) {
            18 -> {
                val unit = pref as EditTextPreference
                if (TextUtils.isEmpty(unit.text)) unit.context.getString(R.string.not_set) else unit.text
            }

            else -> {
                val unit = pref as ListPreference
                if (TextUtils.isEmpty(unit.entry)) unit.context.getString(R.string.not_set) else unit.entry
            }
        }
    }
}
