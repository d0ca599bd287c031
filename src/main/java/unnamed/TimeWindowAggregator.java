/*
 * Splits health records into fixed-length time windows and aggregates each window separately. The
 * constructor resolves the source into an absolute time range. add aligns each matching record to
 * window boundaries and feeds it to every window it matches, creating each window's aggregate on
 * first use through the supplied function. getValues then reports one result per window that
 * received a record.
 */
package unnamed;

import androidx.health.connect.client.records.InstantaneousRecord;
import androidx.health.connect.client.records.IntervalRecord;
import androidx.health.connect.client.records.Record;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;

public final class TimeWindowAggregator implements Aggregator {
    public final RangeSource source;
    public final Duration window;
    public final Function1 aggregator;
    public final TimeRange range;
    /**
     * Keyed by window start instant and kept in insertion order, so results follow the order in
     * which windows were first hit, which is not necessarily time order.
     */
    public final LinkedHashMap windows;

    public TimeWindowAggregator(RangeSource source, Duration window, Function1 aggregator) {
        this.source = source;
        this.window = window;
        this.aggregator = aggregator;
        TimeRange resolvedRange;
        if (source instanceof TimeRange) {
            resolvedRange = (TimeRange) source;
        } else {
            if (!(source instanceof LocalRange)) {
                // Only TimeRange and LocalRange sources are accepted; anything else throws.
                throw new NoWhenBranchMatchedException();
            }

            LocalRange localRange = (LocalRange) source;
            // A local range is widened to cover every zone: the start is read at the largest
            // offset, giving the earliest instant, and the end at the smallest offset, giving the
            // latest instant.
            Instant start = localRange.start.toInstant(ZoneOffset.MAX);
            Instant end = localRange.end.toInstant(ZoneOffset.MIN);
            resolvedRange = new TimeRange(start, end);
        }

        this.range = resolvedRange;
        this.windows = new LinkedHashMap<>();
    }

    @Override
    public final Object getValues() {
        Iterable values = this.windows.values();
        ArrayList results = new ArrayList(IterableSizes.sizeOf(values));

        for (WindowBucket b : (Iterable<WindowBucket>) values) {
            Instant start = b.start;
            Instant windowEnd = start.plus(this.window);
            // The reported end is clipped to the range end, so the last window never reaches past
            // the query.
            Instant reportEnd = (Instant) MetadataFactory.coerceAtMost(this.range.end, windowEnd);
            ZoneOffset offset = b.offset;
            // When the bucket has no offset, the system zone's offset at the bucket's end is used,
            // or its offset now if there is no end.
            if (offset == null) {
                ZoneRules rules = ZoneId.systemDefault().getRules();
                Instant lastTime = b.end;
                if (lastTime == null) {
                    lastTime = Instant.now();
                }
                offset = rules.getOffset(lastTime);
            }

            Instant bucketEnd = b.end;
            if (bucketEnd == null) {
                bucketEnd = Instant.MAX;
            }

            results.add(new WindowResult(new WindowValue(b.aggregate.getValue(), start, reportEnd, offset, false), bucketEnd));
        }

        return results;
    }

    public final Instant alignToWindowStart(Instant instant) {
        Instant windowStart = this.range.start;
        Duration windowCount = Duration.between(windowStart, instant);
        // Duration.dividedBy(Duration) truncates toward zero. With 1 hour windows from 00:00,
        // 02:30 aligns to 02:00, but an instant 1.5 hours before the start aligns to 1 hour before
        // it. A zero window throws ArithmeticException.
        Instant plus = windowStart.plus(this.window.multipliedBy(windowCount.dividedBy(this.window)));
        return plus;
    }

    @Override
    public final void add(Record r) {
        if (RecordMatcher.matches(r, this.source)) {
            TimeRange targetRange = this.range;
            Instant initialTime = targetRange.start;
            boolean isInstant = r instanceof InstantaneousRecord;
            Instant startInstant;
            if (isInstant) {
                startInstant = this.alignToWindowStart(((InstantaneousRecord) r).getTime());
            } else {
                if (!(r instanceof IntervalRecord)) {
                    ExceptionThrower.log(r, "Unsupported value for aggregation: ");
                    return;
                }

                startInstant = this.alignToWindowStart(((IntervalRecord) r).getStartTime());
            }

            // Takes the later of the range start and the aligned start, so a record beginning
            // before the query is counted from the first window.
            Comparable startTime = MetadataFactory.coerceAtLeast(initialTime, startInstant);
            Instant endInstant;
            if (isInstant) {
                // An instantaneous record spans a single window, so the loop below runs at most
                // once.
                endInstant = (Instant) startTime;
            } else {
                if (!(r instanceof IntervalRecord)) {
                    ExceptionThrower.log(r, "Unsupported value for aggregation: ");
                    return;
                }

                endInstant = this.alignToWindowStart(((IntervalRecord) r).getEndTime());
            }

            // Walks from the first window through the one containing the record's end, stopping at
            // the range end. For example, a record from 01:30 to 03:10 with 1 hour windows visits
            // 01:00, 02:00 and 03:00.
            for (Instant windowStart = (Instant) startTime; windowStart.compareTo(endInstant) <= 0 && windowStart.compareTo(targetRange.end) < 0; windowStart = windowStart.plus(this.window)) {
                Instant windowEnd = windowStart.plus(this.window);
                Instant coercedEnd = (Instant) MetadataFactory.coerceAtMost(targetRange.end, windowEnd);
                TimeRange windowRange = new TimeRange(windowStart, coercedEnd);
                // The record joins only the windows it matches, judged against the clipped window
                // range.
                if (RecordMatcher.matches(r, windowRange)) {
                    WindowBucket bucket = (WindowBucket) this.windows.get(windowStart);
                    if (bucket == null) {
                        // A window's aggregate is created from its own clipped range the first
                        // time a matching record reaches it.
                        bucket = new WindowBucket((WindowAggregate) this.aggregator.invoke(windowRange), windowStart);
                        this.windows.put(windowStart, bucket);
                    }

                    bucket.add(r);
                }
            }
        }
    }
}
