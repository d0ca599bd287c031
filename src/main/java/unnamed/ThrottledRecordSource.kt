/*
 * Wraps another RecordSource and caps how many calls reach it. Each read method first counts the
 * call, failing with ReadFailure once the count has reached 24, and then forwards to the delegate.
 * The shown code never resets callCount, so the cap covers the wrapper's whole lifetime.
 * filterByName skips the counter and returns the delegate's filtered source unwrapped.
 */
package unnamed

class ThrottledRecordSource(val delegate: RecordSource) : RecordSource {
    var callCount = 0

    /** Counts a call and fails with [ReadFailure] once 24 calls have been made. */
    fun incrementCallCount() {
        // The check comes before the increment, so calls that start at counts 0 to 23 pass and a
        // call at 24 throws without changing the count.
        if (callCount >= 24) {
            throw ReadFailure()
        }
        callCount++
    }

    override suspend fun readRecords(
        start: Long,
        end: Long,
        limit: Int,
        pageToken: String?,
    ): RecordsResult {
        incrementCallCount()
        val result = delegate.readRecords(start, end, limit, pageToken)
        // A records read that returns any records costs two counts. Starting from 0, twelve
        // non-empty reads bring the count to 24, and the next call fails.
        if (result.count > 0) {
            callCount++
        }
        return result
    }

    override suspend fun readAggregates(
        start: Long,
        end: Long,
        resolution: Long,
    ): List<Long> {
        incrementCallCount()
        return delegate.readAggregates(start, end, resolution)
    }

    override suspend fun nextRecordTime(
        start: Long,
        end: Long,
    ): Long? {
        incrementCallCount()
        return delegate.nextRecordTime(start, end)
    }

    override suspend fun readSummary(
        start: Long,
        end: Long,
    ): Long {
        incrementCallCount()
        return delegate.readSummary(start, end)
    }

    override fun filterByName(extra: String): RecordSource = delegate.filterByName(extra)
}
