package unnamed

/** A source of heart-rate records over a time range in epoch milliseconds. */
interface RecordSource {
    /** One page of at most [pageSize] records in [startTime, endTime), continuing from [pageToken]. */
    suspend fun readRecords(startTime: Long, endTime: Long, pageSize: Int, pageToken: String?): RecordsResult

    /** Sample counts per [resolution]-long bucket of [start, end). */
    suspend fun readAggregates(start: Long, end: Long, resolution: Long): List<Long>

    /** Time of the next record in [start, end), or null when there is none. */
    suspend fun nextRecordTime(start: Long, end: Long): Long?

    /** Number of samples in [start, end). */
    suspend fun readSummary(start: Long, end: Long): Long

    /** [readSummary] under the name HistogramPager calls it by. */
    suspend fun countRecords(start: Long, end: Long) = readSummary(start, end)

    /** The same source restricted to the records of the app [name]. */
    fun filterByName(name: String): RecordSource
}
