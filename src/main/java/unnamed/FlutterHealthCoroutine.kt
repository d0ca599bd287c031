/*
 * Suspend helpers that answer Flutter method-channel calls against Health Connect: they read one
 * record by UUID, delete records, and attach a recorded route to an exercise session, each
 * replying once through the Result. readAllPages turns paged reads into a flow of record lists.
 * Route finishing clears the pending entry in routes only after the session update succeeds, or
 * when no points were sent.
 */
package unnamed

import android.os.Build
import android.os.RemoteException
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.flow.FlowCollector
import kotlin.reflect.KClass

/**
 * Only the first entry is examined. A null first entry throws, and a non-null one triggers
 * reportUnexpectedEntry and yields null. An empty list passes input through unchanged.
 */
suspend fun mergeNullEntries(
    requests: List<Any?>,
    input: Any?
): Any? {
    for (entry in requests) {
        // A null entry cannot be processed and fails right away
        if (entry == null) {
            throw NullPointerException()
        }
        reportUnexpectedEntry()
        return null
    }
    return input
}

/**
 * Emits one list per page, in page order. Each follow-up request keeps every filter of the
 * original request and swaps in only the token the last response returned.
 */
suspend fun FlowCollector<List<*>?>.readAllPages(request: ReadRecordsRequest<*>, client: HealthConnectClient) {
    var nextPageRequest: ReadRecordsRequest<*> = request

    do {
        val response = client.readRecords(nextPageRequest)
        // The next request is built before emitting, so on the final page it carries a null token.
        // The loop condition ends the loop before that request is ever read.
        nextPageRequest = ReadRecordsRequest(request.recordType, request.timeRangeFilter, request.dataOriginFilter, request.ascendingOrder, request.pageSize, response.pageToken)
        emit(response.records)
    } while (response.pageToken != null)
}

suspend fun HealthPlugin.getDataByUUID(call: MethodCall, result: Result) {
    try {
        val dataTypeKey = call.stringArgument("dataTypeKey")
        val uuid = call.stringArgument("uuid")
        val classType = dataTypeKey.toRecordClass()

        Log.i("FLUTTER_HEALTH", "Getting $uuid with $classType")

        // A RemoteException is treated as "record not found" below API 34,
        // and from API 34 on only when its message is "No records".
        val recordResponse = try {
            (client as HealthConnectClient).readRecord(
                classType,
                uuid,
            )
        } catch (e: RemoteException) {
            // UPSIDE_DOWN_CAKE is API 34. From API 34 on, any other message is rethrown to the
            // outer catch and becomes an error reply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
               e.message != "No records"
            ) {
                throw e
            }
            null
        }

        val record = recordResponse?.record

        if (record != null) {
            val data = readRecords(record, dataTypeKey)
            Log.i("FLUTTER_HEALTH", "Success: $data")
            result.success(data)
        } else {
            Log.i("FLUTTER_HEALTH", "Record not found for UUID: $uuid")
            // A missing record is a successful reply with null, not an error.
            result.success(null)
        }
    } catch (e: Throwable) {
        // Catching Throwable sends every failure to Flutter through reportError instead of letting
        // it escape the coroutine. This includes the rethrown RemoteException and any failure in
        // toRecordClass.
        result.reportError(e, "getDataByUUID")
    }
}

suspend fun HealthConnectRepository.deleteRecords(
    recordIds: List<Any?>,
    classType: KClass<*>,
    clientRecordIds: List<Any?>,
    result: Result,
) {
    try {
        // These casts are unchecked, so the element types of both lists are not verified at this
        // point.
        client.deleteRecords(classType as KClass<out Record>, recordIds as List<String>, clientRecordIds as List<String>)
        result.success(true)
    } catch (e: Exception) {
        Log.e("FLUTTER_HEALTH::ERROR", "Error deleting record with ClientRecordId: $clientRecordIds")
        Log.e("FLUTTER_HEALTH::ERROR", e.message ?: "unknown error")
        Log.e("FLUTTER_HEALTH::ERROR", e.stackTraceToString())
        // Failure is reported as success(false) with details only in the log, so Flutter receives
        // a boolean either way.
        result.success(false)
    }
}

suspend fun HealthConnectRepository.finishWorkoutRoute(
    uuid: String,
    dataPoints: List<*>,
    clientRecordId: String,
    result: Result
) {
    try {
        val workout = client.readRecord(
            ExerciseSessionRecord::class,
            uuid
        ).record

        // With no points, the session is left untouched, but the pending entry for clientRecordId
        // is still dropped and the uuid is returned as if finished.
        if (dataPoints.isEmpty()) {
            routes.remove(clientRecordId)
            result.success(mapOf("uuid" to uuid))
            return
        }

        val route = ExerciseRoute(dataPoints.map(::mapLocationsToWaypoint))

        // The session is rebuilt rather than mutated. Every field is copied from the stored record
        // and only the route is replaced, and the unchanged metadata lets updateRecords target the
        // same session.
        val updatedWorkout = ExerciseSessionRecord(
            workout.startTime,
            workout.startZoneOffset,
            workout.endTime,
            workout.endZoneOffset,
            workout.metadata,
            workout.exerciseType,
            workout.title,
            workout.notes,
            workout.segments,
            workout.laps,
            route,
            workout.plannedExerciseSessionId,
        )

        client.updateRecords(listOf(updatedWorkout))
        // The entry is removed only after the update succeeds, so a failed update leaves it in
        // routes.
        routes.remove(clientRecordId)
        result.success(mapOf("uuid" to uuid))
    } catch (e: Exception) {
        Log.e("FLUTTER_HEALTH::ERROR", "Error finishing workout route: ${e.message}")
        // Unlike deleteRecords, failures here reach Flutter as a ROUTE_ERROR error rather than a
        // false result.
        result.error("ROUTE_ERROR", e.message, null)
    }
}
