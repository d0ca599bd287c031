package unnamed

import androidx.health.connect.client.records.Record

/**
 * Records read for one request, the token of the page after them and the pages read; [overfetched]
 * marks records read through the retry request, whose page size is larger than asked.
 */
class ReadResult(
    val records: List<Record>,
    val pageToken: String?,
    val pageCount: Int = 1,
    val overfetched: Boolean = false,
)
