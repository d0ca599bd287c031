/*
 * Holds several unrelated suspend blocks in one class. A constructor stores up to three captured
 * values in input1, input2 and input3 and fixes taskId, and invoke casts those values to the types
 * its branch expects and runs that branch. Branches 0, 4, 5, 7 and 8 read arguments from a
 * MethodCall, call a handler or repository, and answer through the captured Result, reporting
 * failures under a branch-specific name. Branches 1, 2, 3 and 9 move flow, DataStore or
 * window-layout data into a collector, a producer or the store. Each slot must hold exactly the
 * type its branch casts, or invoke fails with a ClassCastException.
 */
package unnamed

import android.app.Activity
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.window.layout.WindowInfoTracker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import java.time.Duration
import java.time.Instant
import java.util.LinkedHashSet
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.produceIn

/** Suspend blocks for several callers; [taskId] selects the block that [invoke] runs. */
class HealthSuspendLambda {
    /**
     * Values 0 to 8 select their own branch; any other value runs the window-layout branch.
     */
    val taskId: Int

    /** Captured coroutine locals / parameters. */
    var input1: Any? = null
    var input2: Any? = null
    var input3: Any? = null

    private constructor(taskId: Int) {
        this.taskId = taskId
    }

    /**
     * Sets up the sleep-session insert, task 7, with the slots that branch reads.
     */
    constructor(input2: HealthConnectRepository, input1: MethodCall, input3: Result) : this(7) {
        this.input2 = input2
        this.input1 = input1
        this.input3 = input3
    }

    /**
     * Task 2 needs only the store, because its collector arrives as invoke's receiver.
     */
    constructor(input3: DataStore<*>) : this(2) {
        this.input3 = input3
    }

    constructor(
        input1: MethodCall,
        input3: Result,
        input2: ChangesAndAggregatesHandler,
    ) : this(4) {
        this.input1 = input1
        this.input3 = input3
        this.input2 = input2
    }

    /**
     * The caller must match each slot to what the branch for taskId casts.
     */
    constructor(
        input1: Any?,
        input2: Any?,
        input3: Any?,
        taskId: Int,
    ) : this(taskId) {
        this.input1 = input1
        this.input2 = input2
        this.input3 = input3
    }

    /**
     * Leaves input1 null, so this constructor fits only branches that never read input1 (1, 2, 3
     * and 9).
     */
    constructor(input2: Any?, input3: Any?, taskId: Int) : this(taskId) {
        this.input2 = input2
        this.input3 = input3
    }

    /** Runs the block for [taskId]; [receiver] is the scope, collector or producer it runs on. */
    suspend fun invoke(receiver: Any?): Any? {
        return when (taskId) {
            0 -> {
                val handler = input2 as ChangesAndAggregatesHandler
                val result = input3 as Result
                val call = input1 as MethodCall
                try {
                    // Times are epoch milliseconds and interval is in seconds, so an interval of
                    // 3600 becomes a one-hour Duration. A failure while reading any argument lands
                    // in the catch and is reported as getAggregateData.
                    val type = MapHelper.requireString(call, "dataTypeKey")
                    val interval = Duration.ofSeconds(MapHelper.requireLong(call, "interval"))
                    val start = Instant.ofEpochMilli(MapHelper.requireLong(call, "startTime"))
                    val end = Instant.ofEpochMilli(MapHelper.requireLong(call, "endTime"))
                    val recordClass = HealthDataTypes.recordClasses.get(type)
                    // Custom aggregate types are checked before the record-class lookup. A type
                    // that is neither custom nor mapped to a record class is answered with an
                    // empty list, not an error.
                    val data = if (AggregateTypes.customTypes.contains(type)) {
                        handler.aggregateReader
                            .readAggregates(type, start, end, interval, MapHelper.stringList(call)) as List<*>
                    } else if (recordClass == null) {
                        emptyList<Any?>()
                    } else {
                        handler.readAggregateData(recordClass, start, end, interval) as List<*>
                    }
                    result.success(data)
                } catch (e: Throwable) {
                    result.reportError(e, "getAggregateData")
                }
                // The branch returns Unit in every case, and its answer goes out only through
                // result.
                Unit
            }

            1 -> {
                val scope = receiver as CoroutineScope
                // Here the collector comes from input2 and the scope is the receiver, which is the
                // reverse of branch 2.
                val collector = input2 as FlowCollector<Any?>
                // The flow runs in a producer coroutine of the scope; its channel is collected here.
                collector.emitAll((input3 as Flow<Any?>).produceIn(scope))
                Unit
            }

            2 -> {
                val store = input3 as DataStore<Any?>
                val collector = receiver as FlowCollector<Any?>
                // The store's current data, then its later updates.
                collector.emitAll(store.data)
                Unit
            }

            3 -> {
                // Unlike the other branches, this one returns a value: the data that updateData
                // stored.
                val store = input2 as DataStore<Any?>
                // The transform in input3 runs on the store's current data; its result is stored
                // and returned.
                store.updateData(input3 as suspend (Any?) -> Any?)
            }

            4 -> {
                val call = input1 as MethodCall
                val result = input3 as Result
                try {
                    val token = MapHelper.optString(call, "changesToken")
                    var includeSelf = false
                    // When the argument is absent, includeSelf stays false.
                    val nullable = call.argument<Boolean>("includeSelf")
                    if (nullable != null) {
                        includeSelf = nullable
                    }
                    // A null or empty token is answered with null and the handler is never called.
                    // Otherwise the handler receives result and must answer it itself.
                    if (token != null && token.isNotEmpty()) {
                        (input2 as ChangesAndAggregatesHandler).getChanges(token, includeSelf, result)
                    } else {
                        result.success(null)
                    }
                } catch (e: Throwable) {
                    result.reportError(e, "getChanges")
                }
                Unit
            }

            5 -> {
                val result = input3 as Result
                try {
                    val client = (input1 as ChangesAndAggregatesHandler).client
                    // The set in input2 lists the record classes whose changes the token will
                    // track.
                    val request = ChangesTokenRequest(input2 as LinkedHashSet<KClass<out Record>>)
                    val value = client.getChangesToken(request)
                    result.success(value)
                } catch (e: Throwable) {
                    result.reportError(e, "getChangesToken")
                }
                Unit
            }

            6 -> {
                val prefs = input1 as AsyncPreferencesStore
                // The stored string is LIST_PREFIX followed by the base64 form of the serialized
                // list, saved under the key held in input3.
                val encodedList = LIST_PREFIX + prefs.listCodec.serializeToBase64(input2 as List<Any?>)
                prefs.putString(input3 as String, encodedList)
                Unit
            }

            7 -> {
                // Any Exception from building or inserting the record is logged and turned into
                // false, so the caller always gets a boolean. A Throwable that is not an Exception
                // is not caught here.
                val successfullyAdded = try {
                    val client = (input2 as HealthConnectRepository).client
                    val records = listOf(ExceptionUtils.sleepSessionRecord(input1 as MethodCall))
                    client.insertRecords(records)
                    Log.i("FLUTTER_HEALTH::SUCCESS", "[Health Connect] Sleep session was successfully added!")
                    true
                } catch (e: Exception) {
                    ExceptionUtils.logError("the sleep session", e)
                    false
                }
                (input3 as Result).success(successfullyAdded)
                Unit
            }

            8 -> {
                val result = input3 as Result
                val call = input1 as MethodCall
                val handler = input2 as HealthConnectRepository
                try {
                    val start = Instant.ofEpochMilli(MapHelper.requireLong(call, "startTime"))
                    val end = Instant.ofEpochMilli(MapHelper.requireLong(call, "endTime"))
                    val excludeManual = MapHelper.stringList(call)

                    // An empty exclusion list reads all steps; a non-empty one passes the list to
                    // readStepsExcluding.
                    val total = if (excludeManual.isEmpty()) {
                        handler.readSteps(start, end)
                    } else {
                        handler.readStepsExcluding(start, end, excludeManual)
                    }
                    // Whatever numeric type the repository returns is sent as a Long.
                    result.success((total as Number).toLong())

                } catch (e: Throwable) {
                    result.reportError(e, "getTotalStepsInInterval")
                }
                Unit
            }

            else -> {
                // task 9
                val tracker = input2 as WindowInfoTracker
                // invoke does not return until this collection ends, and each send may suspend
                // until the producer's channel accepts the value.
                val producer = receiver as ProducerScope<Any?>
                // Each layout info of the activity goes to the producer while it is open.
                tracker.windowLayoutInfo(input3 as Activity).collect { producer.send(it) }
                Unit
            }
        }
    }
}
