package unnamed

import android.app.Activity
import android.util.Log
import java.time.Duration
import java.time.Instant
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger

/** Suspend blocks for several callers; [taskId] selects the block that [invoke] runs. */
class HealthSuspendLambda {
    val taskId: Int

    /** Captured coroutine locals / parameters. */
    var input1: Any? = null
    var input2: Any? = null
    var input3: Any? = null

    private constructor(taskId: Int) {
        this.taskId = taskId
    }

    /**
     * Task 7: the three inputs must keep the types that invoke casts them to, or invoke throws
     * ClassCastException.
     */
    constructor(input2: HealthRecordsHandler, input1: w70, input3: ap) : this(7) {
        this.input2 = input2
        this.input1 = input1
        this.input3 = input3
    }

    constructor(input3: xe) : this(2) {
        this.input3 = input3
    }

    constructor(
        input1: w70,
        input3: ap,
        input2: ValueHolder,
    ) : this(4) {
        this.input1 = input1
        this.input3 = input3
        this.input2 = input2
    }

    /**
     * General form: the inputs must match the casts in the branch for taskId, since invoke checks
     * nothing before casting.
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

    constructor(input2: Any?, input3: Any?, taskId: Int) : this(taskId) {
        this.input2 = input2
        this.input3 = input3
    }

    /** Runs the block for [taskId]; [receiver] is the scope, collector or producer it runs on. */
    suspend fun invoke(receiver: Any?): Any? {
        // Any taskId not listed, 9 included, runs the last branch.
        return when (taskId) {
            0 -> {
                val handler = input2 as AggregateDataHandler
                val result = input3 as ap
                val call = input1 as w70
                try {
                    val type = MapHelper.requireString(call, "dataTypeKey")
                    val interval = Duration.ofSeconds(MapHelper.requireLong(call, "interval"))
                    val start = Instant.ofEpochMilli(MapHelper.requireLong(call, "startTime"))
                    val end = Instant.ofEpochMilli(MapHelper.requireLong(call, "endTime"))
                    // A type with neither a custom aggregate nor a record class gives an empty
                    // list, not an error.
                    val recordClass = HealthDataTypes.recordClasses.get(type) as l2?
                    val data = if (AggregateTypes.customTypes.contains(type)) {
                        (handler.aggregateReader as AggregateReader)
                            .readAggregates(type, start, end, interval, MapHelper.stringList(call)) as List<*>
                    } else if (recordClass == null) {
                        emptyList<Any?>()
                    } else {
                        handler.readAggregateData(recordClass, start, end, interval) as List<*>
                    }
                    // Missing keys and read failures both go to reportException under the method
                    // name, so this branch always returns Unit.
                    result.a(data)
                } catch (e: Throwable) {
                    result.reportError(e, "getAggregateData")
                }
                Unit
            }

            1 -> {
                val scope = receiver as lb
                val collector = input2 as mm
                val flow = input3 as u7
                val context = flow.d
                val capacity = flow.e
                // A capacity of -3 becomes -2 before the channel is made; other values pass
                // through unchanged.
                val capacity1 = if (capacity == -3) -2 else capacity
                val onBufferOverflow = flow.f
                val block = c7(flow, null, 1)
                val channel = MapHelper.createChannel(capacity1, onBufferOverflow, 4)
                val newContext = x60.q(scope.a(), context, true)
                val dispatcher = hh.a
                // The dispatcher is added only when the merged context is not already it and has
                // no p40.f element.
                val producerContext =
                    if (newContext !== dispatcher && newContext.e(p40.f) == null) newContext.d(dispatcher) else newContext
                val producer = cf0(producerContext, channel)
                producer.V(nb.ATOMIC, producer, block)
                ExceptionUtils.emitAll(collector, producer, true)
                Unit
            }

            2 -> {
                val store = input3 as xe
                val collector = receiver as mm
                val state = hf.g0(store.e.a(), fe(store, null, 2)) as ws0
                // Only an lc state goes on to collect. kg0 rethrows its cause, im ends with Unit,
                // sx0 and b90 report a failure and return null, and anything else throws q9.
                if (state !is lc) {
                    if (state !is sx0) {
                        if (state is kg0) {
                            throw state.b
                        }
                        if (state is im) {
                            return Unit
                        }
                        if (state !is b90) {
                            throw q9()
                        }
                        ErrorLog.fail("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        return null
                    }
                    ErrorLog.fail("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    return null
                }
                collector.i(state.b)
                // Then collect the later updates.
                val updates = store.j.e as ys0
                val first = g1(fe(store, null, 0), 15, updates)
                val second = g1(first, 17, ge(2, null))
                val third = g1(second, 16, he(state, null, 0))
                val mapped = mk0(7, third)
                val flow = qm(mapped, ie(store, null))
                // An hv0 collector rethrows its stored exception before any collecting starts.
                if (collector is hv0) {
                    throw collector.d
                }
                flow.G(collector)
                Unit
            }

            3 -> {
                val scope = receiver as lb
                val store = input2 as xe
                val ack = m9(true)
                ack.D(null)
                val current = store.j.g()
                // An lc value is wrapped as b90 with the same data, so the message never carries
                // an lc.
                val lastState: ws0 = if (current is lc) b90(current.a) else current
                val message = a70(input3 as js, ack, lastState, scope.a())
                val actor = store.n
                val sendResult = (actor.second as m6).h(message)
                // A w7 result means the channel is closed: its cause is rethrown, or q8 if it
                // closed without one.
                if (sendResult is w7) {
                    val cause = sendResult.a
                    throw cause ?: q8("Channel was closed normally")
                }
                if (sendResult !is x7) {
                    // Only the send that moves the counter from 0 starts the consumer coroutine;
                    // later sends count on the one already running.
                    if (((actor.third as mk0).e as AtomicInteger).getAndIncrement() == 0) {
                        hf.w(actor.first as lb, null, c7(actor, null, 7), 3)
                    }
                    ack.T()
                } else {
                    ErrorLog.fail("Check failed.")
                    null
                }
            }

            4 -> {
                val call = input1 as w70
                val result = input3 as ap
                try {
                    val token = MapHelper.optString(call, "changesToken")
                    var includeSelf = false
                    // includeSelf stays false when the argument is absent or null.
                    val nullable = call.a("includeSelf") as Boolean?
                    if (nullable != null) {
                        includeSelf = nullable
                    }
                    // A null or empty token answers null without asking for changes.
                    if (token != null && token.isNotEmpty()) {
                        (input2 as ValueHolder).getChanges(token, includeSelf, result)
                    } else {
                        result.a(null)
                    }
                } catch (e: Throwable) {
                    result.reportError(e, "getChanges")
                }
                Unit
            }

            5 -> {
                val tag = input3 as ap
                try {
                    val client = (input1 as ValueHolder).first as su
                    val request = r7(input2 as LinkedHashSet<*>)
                    val value = client.y(request) as String
                    tag.a(value)
                } catch (e: Throwable) {
                    tag.reportError(e, "getChangesToken")
                }
                Unit
            }

            6 -> {
                val prefs = input1 as xp0
                // The encoded list gets a fixed prefix and is stored under the key in input3.
                val accepted = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + prefs.h.a(input2 as List<*>)
                prefs.a(input3 as String, accepted)
                Unit
            }

            7 -> {
                // Only Exception is caught here, unlike the other branches; a failure is reported
                // as false rather than as an error.
                val successfullyAdded = try {
                    val client = (input2 as HealthRecordsHandler).client
                    val records = ix0.P(ExceptionUtils.sleepSessionRecord(input1 as w70))
                    client.x(records)
                    Log.i("FLUTTER_HEALTH::SUCCESS", "[Health Connect] Sleep session was successfully added!")
                    true
                } catch (e: Exception) {
                    ExceptionUtils.logError("the sleep session", e)
                    false
                }
                (input3 as ap).a(successfullyAdded)
                Unit
            }

            8 -> {
                val result = input3 as ap
                val call = input1 as w70
                val handler = input2 as HealthRecordsHandler
                try {
                    val start = Instant.ofEpochMilli(MapHelper.requireLong(call, "startTime"))
                    val end = Instant.ofEpochMilli(MapHelper.requireLong(call, "endTime"))
                    val excludeManual = MapHelper.stringList(call)

                    // An empty exclusion list uses the unfiltered total.
                    val total = if (excludeManual.isEmpty()) {
                        handler.getTotalSteps(start, end)
                    } else {
                        handler.getTotalStepsFiltered(start, end, excludeManual)
                    }
                    // The total goes back as a Long whatever numeric type it had.
                    result.a((total as Number).toLong())

                } catch (e: Throwable) {
                    result.reportError(e, "getTotalStepsInInterval")
                }
                Unit
            }

            else -> {
                // task 9
                val tracker = input2 as es0
                val producer = receiver as cf0
                val listener = lp(1, producer)
                (tracker.e as e11).a(input3 as Activity, df0(), listener)
                // i11, built from the tracker and listener, is bound to the producer's lifetime.
                ix0.e(producer, i11(tracker, listener))
                Unit
            }
        }
    }
}
