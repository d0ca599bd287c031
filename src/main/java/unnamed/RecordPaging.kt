package unnamed

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse

object RecordPaging {
    /**
     * Reads on from [first] with the request's filters and each next token, until the request's
     * page size is filled or no token is left, so empty pages do not end a read early.
     */
    suspend fun readAllPages(
        client: HealthConnectClient,
        request: ReadRecordsRequest<*>,
        first: ReadRecordsResponse<*>,
    ): ReadResult {
        val records = ArrayList<Record>(first.records)
        var token = first.pageToken
        var pageCount = 1
        while (token != null && records.size < request.pageSize) {
            val page = client.readRecords(
                ReadRecordsRequest(
                    request.recordType,
                    request.timeRangeFilter,
                    request.dataOriginFilter,
                    request.ascendingOrder,
                    request.pageSize,
                    token,
                ),
            )
            records.addAll(page.records)
            token = page.pageToken
            pageCount++
        }
        return ReadResult(records, token, pageCount)
    }
}
