package unnamed

import androidx.health.connect.client.records.HeartRateRecord
import java.time.Duration

/** Thrown by [ThrottledRecordSource] on the call past its budget of one look-back. */
class ReadFailure : RuntimeException()

/** A slice plan and the time it starts at, after any time without records was skipped. */
class BucketResult(val start: Long, val slice: ChunkPlan)

/** One page of a sliced heart-rate read and the token of the next, null after the last. */
class HeartRatePage(val records: List<HeartRateRecord>, val nextToken: SliceToken?)

/** Number of samples of [records] whose time is in [from, to). */
fun countInRange(records: List<HeartRateRecord>, from: Long, to: Long): Long =
    records.sumOf { record -> record.samples.count { it.time.toEpochMilli() in from until to }.toLong() }

object HeartRateLookBack {
    /** How far before a heart-rate read's start records that began earlier and reach into it are sought. */
    val maxHistory: Duration = Duration.ofDays(1)
}
