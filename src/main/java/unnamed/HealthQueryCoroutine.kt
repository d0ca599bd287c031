/*
 * Wraps the platform android.health.connect callback APIs as suspend functions. Each one builds a
 * platform request from a Jetpack-style request, passes it to healthConnectManager with executor,
 * and suspends until HealthCallback resumes the continuation. Filters, time ranges and record
 * types are converted by the toPlatform helpers and RecordTypes. Both aggregation calls run
 * prepareAggregation before building their request.
 */
package unnamed

import android.health.connect.AggregateRecordsGroupedByDurationResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.Record
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun PlatformHealthService.aggregate(request: AggregateQuery): AggregateRecordsResponse<Any> {
    return suspendCancellableCoroutine { continuation ->
        prepareAggregation()
        healthConnectManager.aggregate(
            AggregateRecordsRequest.Builder<Any>(request.timeRange.toPlatformTimeRangeFilter()).apply {
                request.dataOrigins.forEach {
                    addDataOriginsFilter(it.toPlatformDataOrigin())
                }
                // Aggregation types the platform does not support are dropped silently rather than
                // failing the request, so the response can lack some requested metrics.
                request.aggregationTypes.filter { it.isPlatformSupported() }.forEach {
                    addAggregationType(
                        it.toAggregationType() as AggregationType<Any>
                    )
                }
            }.build(),
            executor,
            HealthCallback(continuation)
        )
    }
}

/**
 * Builds the request exactly as aggregate does, and adds request.period so the results come back
 * bucketed into fixed-length intervals.
 */
suspend fun PlatformHealthService.aggregateByDuration(request: AggregateByDurationRequest): List<AggregateRecordsGroupedByDurationResponse<Any>> {
    return suspendCancellableCoroutine { continuation ->
        prepareAggregation()
        healthConnectManager.aggregateGroupByDuration(
            AggregateRecordsRequest.Builder<Any>(request.timeRange.toPlatformTimeRangeFilter()).apply {
                request.dataOrigins.forEach {
                    addDataOriginsFilter(it.toPlatformDataOrigin())
                }
                request.aggregationTypes.filter { it.isPlatformSupported() }.forEach {
                    addAggregationType(
                        it.toAggregationType() as AggregationType<Any>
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
 * Obtains a change-log token for the given origins and record types. Unlike the aggregation calls,
 * it does not call prepareAggregation first.
 */
suspend fun PlatformHealthService.changeLogToken(request: ChangesTokenRequest): ChangeLogTokenResponse {
    return suspendCancellableCoroutine { continuation ->
        healthConnectManager.getChangeLogToken(
            ChangeLogTokenRequest.Builder().apply {
                request.dataOriginFilters.forEach {
                    addDataOriginFilter(it.toPlatformDataOrigin())
                }
                request.recordTypes.forEach {
                    addRecordType(RecordTypes.toPlatformClass(it))
                }
            }.build(),
            executor,
            HealthCallback(continuation)
        )
    }
}

/**
 * Reads a single page only. Callers page through results by sending the returned token back in a
 * new request.
 */
suspend fun PlatformHealthService.readPage(request: ReadRecordsRequest<*>): ReadRecordsResponse<out Record> {
    return suspendCancellableCoroutine {
        healthConnectManager.readRecords(
            ReadRecordsRequestUsingFilters.Builder(RecordTypes.toPlatformClass(request.recordType))
                .setTimeRangeFilter(request.timeRangeFilter.toPlatformTimeRangeFilter())
                .setPageSize(request.pageSize)
                .apply {
                    request.dataOriginFilter.forEach {
                        addDataOrigins(it.toPlatformDataOrigin())
                    }
                    // The Jetpack token is a String while the platform builder takes a Long, so
                    // toLong throws NumberFormatException on a non-numeric token.
                    request.pageToken?.let { setPageToken(it.toLong()) }
                    // The ascending flag is set only when there is no page token, so a
                    // continuation request carries the token alone.
                    if (request.pageToken == null) setAscending(request.ascendingOrder)
                }.build(),
            executor,
            HealthCallback(it)
        )
    }
}
