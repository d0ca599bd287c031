package unnamed

import androidx.health.connect.client.records.SleepSessionRecord
import java.time.Duration
import java.time.Instant

/** How far before a query's start records are read, to catch those that began before it. */
object QueryLookback {
    /** Sleep sessions rarely last longer than a day. */
    val AGGREGATES: Duration = Duration.ofDays(1)

    /** Series records and sessions rarely last longer than a day either. */
    val RECORDS: Duration = Duration.ofDays(1)
}

/** A session's interval and the app that wrote it. */
class DataRange(val start: Instant, val end: Instant, val appName: String)

/** A session's interval clipped to the query, in ms. */
class ClippedRange(val start: Long, val end: Long, val appName: String)

/** One bucket's covered time (in ms, despite the name) and its apps. */
class Accumulator(var minutes: Long = 0, val apps: LinkedHashSet<String> = LinkedHashSet())

class AggregateBucket(val start: Instant, val end: Instant, val totalMinutes: Double, val contributingApps: List<String>)

/** The whole session for SLEEP_SESSION, else the session's stages of the sleep type dataType. */
fun SleepSessionRecord.toRanges(dataType: String): List<TimeRange> =
    if (dataType == "SLEEP_SESSION") {
        listOf(TimeRange(startTime, endTime))
    } else {
        stages.filter { it.stage == AggregateTypes.sleepStages[dataType] }.map { TimeRange(it.startTime, it.endTime) }
    }
