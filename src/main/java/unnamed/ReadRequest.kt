package unnamed

import androidx.health.connect.client.records.Record
import io.flutter.plugin.common.MethodCall
import java.time.Instant
import kotlin.reflect.KClass

/**
 * One page's read of a data type: the type and its optional subtype, the range, the record ids to
 * leave out ([filters]), [limit] (the samples a page may hold), an optional [recordLimit], and where
 * the page starts: a regular [cursor] or a sliced heart-rate [pageToken], none on a first page.
 * [ownRecordsOnly] limits the read to this app's records; [skipCount] keeps a heart-rate read on
 * the regular paging.
 */
class ReadRequest(
    val recordType: String,
    val subtype: String?,
    val startTime: Instant,
    val endTime: Instant,
    val filters: List<Any?>,
    val limit: Int,
    val cursor: PageCursor?,
    val pageToken: SliceToken?,
    val recordLimit: Int?,
    val ownRecordsOnly: Boolean = false,
    val skipCount: Boolean = false,
) {
    val recordClass: KClass<out Record> =
        HealthDataTypes.recordClasses[recordType] ?: throw IllegalArgumentException("Unsupported record type $recordType")

    fun isFirstPage() = cursor == null && pageToken == null

    companion object {
        /**
         * The request of a call with dataTypeKey, startTime and endTime (epoch ms), and optional
         * subtype, excludedUuids, limit (5000 when absent), recordLimit and pageToken. A token is
         * "v1:count:token" for the regular paging, "v2:start:span:plans:end:count:token" for the
         * sliced one ("-" for an absent part), each with "o" in place of "v" for a read of this
         * app's own records.
         */
        fun of(call: MethodCall): ReadRequest {
            val token = call.argument<String>("pageToken")
            val parts = token?.split(":", limit = if (token.startsWith("v1") || token.startsWith("o1")) 3 else 7)
            require(parts == null || parts.size == 3 && parts[0].endsWith("1") || parts.size == 7 && parts[0].endsWith("2")) { "Bad page token $token" }
            fun part(index: Int) = parts!![index].takeIf { it != "-" }
            return ReadRequest(
                MapHelper.requireString(call, "dataTypeKey"),
                call.argument<String>("subtype"),
                Instant.ofEpochMilli(MapHelper.requireLong(call, "startTime")),
                Instant.ofEpochMilli(MapHelper.requireLong(call, "endTime")),
                call.argument<List<Any?>>("excludedUuids").orEmpty(),
                call.argument<Number>("limit")?.toInt() ?: 5000,
                if (parts?.size == 3) PageCursor(parts[1].toInt(), parts[2]) else null,
                if (parts?.size == 7) {
                    SliceToken(
                        parts[1].toLong(), parts[2].toLong(), part(4)?.toLong(), part(5)?.toInt(), part(6),
                        part(3)?.split(",")?.map { it.toLong() }.orEmpty(), parts[0] == "o2",
                    )
                } else {
                    null
                },
                call.argument<Number>("recordLimit")?.toInt(),
                parts?.get(0)?.startsWith("o") == true,
                parts?.size == 3,
            )
        }
    }
}

/** Where a regular page starts: its page size and the Health Connect page token. */
class PageCursor(val count: Int, val token: String)

/** Receives the reply of a read. */
fun interface ResultCallback {
    fun report(value: Any?)
}
