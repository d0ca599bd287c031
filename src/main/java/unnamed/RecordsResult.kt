package unnamed

import androidx.health.connect.client.records.HeartRateRecord

/** One page of heart-rate records, the token of the next page, and the number of records read. */
class RecordsResult(val records: List<HeartRateRecord>, val pageToken: String?, val count: Int) {
    /** The names HistogramPager gives [records] and [pageToken]. */
    val items get() = records
    val nextPageToken get() = pageToken
}
