package unnamed

import android.health.connect.AggregateRecordsGroupedByDurationResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.datatypes.Record
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until HealthCallback resumes the continuation. Aggregation types the platform does not
 * support are dropped rather than sent, so the response has no value for them.
 */
suspend fun ResultDispatcher.aggregate(request: p2): AggregateRecordsResponse<Any> {
    return suspendCancellableCoroutine { continuation ->
        prepareAggregation()
        healthConnectManager.aggregate(
            AggregateRecordsRequest.Builder<Any>(request.b.toTimeRangeFilter()).apply {
                request.c.forEach {
                    addDataOriginsFilter(it.toDataOrigin())
                }
                // Data-origin filters are added before the types. An empty origin list adds no
                // origin filter.
                request.a.filter { it.isPlatformSupported() }.forEach {
                    addAggregationType(
                        it.toAggregationType()
                    )
                }
            }.build(),
            executor,
            HealthCallback(continuation)
        )
    }
}

/**
 * Same request as aggregate, but split into buckets of request.period, so it returns a list of
 * grouped responses.
 */
suspend fun ResultDispatcher.aggregateByDuration(request: AggregateByDurationRequest): List<AggregateRecordsGroupedByDurationResponse<Any>> {
    return suspendCancellableCoroutine { continuation ->
        prepareAggregation()
        healthConnectManager.aggregateGroupByDuration(
            AggregateRecordsRequest.Builder<Any>(request.timeRange.toTimeRangeFilter()).apply {
                request.dataOrigins.forEach {
                    addDataOriginsFilter(it.toDataOrigin())
                }
                request.aggregationTypes.filter { it.isPlatformSupported() }.forEach {
                    addAggregationType(
                        it.toAggregationType()
                    )
                }
            }.build(),
            request.period,
            executor,
            HealthCallback(continuation)
        )
    }
}

/**
 * The returned token marks where later change reads start, limited to the given origins and record
 * types.
 */
suspend fun ResultDispatcher.changeLogToken(request: ChangeLogRequest): ChangeLogTokenResponse {
    return suspendCancellableCoroutine { continuation ->
        healthConnectManager.getChangeLogToken(
            ChangeLogTokenRequest.Builder().apply {
                request.dataOrigins.forEach {
                    addDataOriginFilter(it.toDataOrigin())
                }
                request.recordTypes.forEach {
                    addRecordType(it.toPlatformRecordClass())
                }
            }.build(),
            executor,
            HealthCallback(continuation)
        )
    }
}

suspend fun ResultDispatcher.readPage(request: RecordRequest): ReadRecordsResponse<out Record> {
    return suspendCancellableCoroutine {
        healthConnectManager.readRecords(
            ReadRecordsRequestUsingFilters.Builder(request.dataType.toPlatformRecordClass())
                .setTimeRangeFilter(request.timeRange.toTimeRangeFilter())
                .setPageSize(request.pageSize)
                .apply {
                    request.dataOrigins.forEach {
                        addDataOrigins(it.toDataOrigin())
                    }
                    // The sort order is set only on the first page. When a page token is present,
                    // the order comes from the token instead.
                    if (request.pageToken != null) setPageToken(request.pageToken.toLong())
                    if (request.pageToken == null) setAscending(request.ascending)
                }.build(),
            executor,
            HealthCallback(it)
        )
    }
}
