/*
 * Bridges Flutter method calls to Health Connect by reading step totals and queueing record
 * writes. readSteps asks for one aggregate, while readStepsExcluding pages through raw step
 * records so that an exclude list can drop some before they are summed. writeRecord branches on
 * kind: kind 9 reads numeric fields from the call, validates intervals where the type needs it,
 * builds a record and launches a HealthWriteJob on scope, and other kinds look up a workout type.
 * Most rejected inputs get success(resultValue) rather than an error.
 */
package unnamed

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * kind picks the writeRecord branch: 9 writes one measured record and any other value writes a
 * workout. The jobs this class starts read client directly.
 */
class HealthConnectRepository(
    val client: HealthConnectClient,
    val scope: CoroutineScope,
    val kind: Int
) {
    /**
     * The handler argument is not stored, and kind is always 8, so instances built this way take
     * the workout branch of writeRecord.
     */
    constructor(
        client: HealthConnectClient,
        scope: CoroutineScope,
        handler: HealthChannelHandler
    ) : this(client, scope, 8)

    /** Routes not yet saved to their workout, by client record id. */
    val routes = HashMap<String, Any?>()

    suspend fun readSteps(startTime: Instant, endTime: Instant): Long {
        // Sums COUNT_TOTAL over the range in one query; the empty set is the data-origin filter,
        // so no source is left out.
        val aggregateRequest = AggregateRequest(
            setOf(StepsRecord.COUNT_TOTAL),
            TimeRangeFilter.between(startTime, endTime),
            emptySet()
        )
        val aggregateResponse = client.aggregate(aggregateRequest)
        // The metric is absent when no steps fall in the range, so the result falls back to 0.
        val stepCount = aggregateResponse[StepsRecord.COUNT_TOTAL] ?: 0L
        Log.i(
            "FLUTTER_HEALTH::SUCCESS",
            "returning $stepCount steps"
        )
        return stepCount
    }

    fun checkPermissionAsync(
        value: Int,
        callbackId: String,
        methodResult: MethodResult
    ) {
        // The job built here reports whether Health Connect gives feature value the available
        // status.
        scope.launchWithResult(
            methodResult,
            callbackId,
            HealthPermissionJob(this, value)
        )
    }

    suspend fun readStepsExcluding(
        startTime: Instant,
        endTime: Instant,
        excludeList: List<String>?
    ): Long {
        var hasNext = true
        var totalSteps = 0L
        var nextPageToken: String? = null

        // Reads raw records instead of aggregating so that each record can be filtered, and stops
        // when a response carries no page token. For 12000 matching records that makes three
        // requests of 5000, 5000 and 2000.
        while (hasNext) {
            val request = ReadRecordsRequest(
                StepsRecord::class,
                TimeRangeFilter.between(startTime, endTime),
                pageSize = 5000,
                pageToken = nextPageToken
            )

            val response = client.readRecords(request)
            // A null exclude list is treated as empty, so every record counts; the cast relies on
            // the filter returning records from this steps response.
            val filteredSteps = HealthChannelHandler.excludeListed(excludeList.orEmpty(), response.records)
            totalSteps += filteredSteps.sumOf { (it as StepsRecord).count }
            nextPageToken = response.pageToken
            hasNext = (nextPageToken != null)
        }

        Log.i(
            "FLUTTER_HEALTH::SUCCESS",
            "returning $totalSteps steps (excluding $excludeList)"
        )
        return totalSteps
    }

    fun writeRecord(
        call: MethodCall,
        result: MethodResult,
        resultValue: Any?,
        onError: Function1<Any?, Unit>
    ) {
        when (kind) {
            9 -> {
                // A missing required argument throws NullPointerException here, before anything is
                // logged or answered; the other optional arguments may be null.
                val type = call.argument<String>("dataTypeKey")!!
                val start = call.argument<Number>("startTime")!!.toLong()
                val end = call.argument<Number>("endTime")!!.toLong()
                val value = call.argument<Number>("value")!!.toDouble()
                val clientRecordId = call.argument<String>("clientRecordId")
                val recordVersion = call.argument<Double>("clientRecordVersion")
                val recordingMethod = call.argument<Number>("recordingMethod")!!.toInt()
                val deviceType = call.argument<Int>("deviceType")
                val mindfulnessSessionType = call.argument<String>("mindfulnessSessionType")
                val title = call.argument<String>("title")
                val notes = call.argument<String>("notes")

                Log.i(
                    "FLUTTER_HEALTH",
                    "Writing data for $type between $start and $end, value: $value, " +
                            "recording method: $recordingMethod"
                )

                // The version arrives as a double and is truncated, so 3.0 becomes 3.
                val metadata =
                    MetadataFactory.buildMetadata(
                        recordingMethod,
                        clientRecordId,
                        recordVersion?.toLong(),
                        deviceType
                    )

                try {
                    // The time validity only matters for types that explicitly require an
                    // interval specification.
                    if (IntervalValidator.intervalTypes.contains(type)) {
                        val timeStart = Instant.ofEpochMilli(start)
                        val timeEnd = Instant.ofEpochMilli(end)
                        IntervalValidator.validate(timeStart, timeEnd)
                    }
                } catch (e: IllegalArgumentException) {
                    // An invalid interval is the only case answered with an error; no record is
                    // built.
                    result.reportError(e, "${call.method}($type)")
                    return
                }

                val record: Record? = try {
                    IntervalValidator.buildRecord(
                        type,
                        start,
                        end,
                        value,
                        metadata,
                        mindfulnessSessionType,
                        title,
                        notes
                    )
                } catch (e: IllegalArgumentException) {
                    Log.e("FLUTTER_HEALTH::ERROR", "Error writing $type: ${e.message}")
                    // A type that cannot be built is logged but answered with
                    // success(resultValue), as is a null record below, so the caller sees no
                    // error.
                    result.success(resultValue)
                    return
                }

                if (record == null) {
                    result.success(resultValue)
                } else {
                    // The write runs later on scope, so this method returns before anything is
                    // stored; result, resultValue and onError go along with the job.
                    scope.launch(
                        block = HealthWriteJob(onError, this, record, type, result, resultValue, null, 1)
                    )
                }
            }

            else -> {
                // An unknown activity type gets success(resultValue) and is only logged as a
                // warning.
                val workout = WorkoutTypes.typeMap[call.argument<String>("activityType")!!]
                if (workout == null) {
                    result.success(resultValue)
                    Log.w("FLUTTER_HEALTH::ERROR", "[Health Connect] Workout type not supported")
                } else {
                    scope.launch(
                        block = HealthWriteJob(onError, this, call, workout, result, resultValue, null, 2)
                    )
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun logDataTypeNotFound(dataType: String, result: MethodResult) {
            Log.w("FLUTTER_HEALTH::ERROR", "Datatype $dataType not found in HC")
            result.success(false)
        }
    }
}
