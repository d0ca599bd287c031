package unnamed;

import androidx.health.connect.client.records.InstantaneousRecord;
import androidx.health.connect.client.records.IntervalRecord;
import androidx.health.connect.client.records.Record;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

/** Whether a record falls in a time range. */
final class RecordMatcher {
    private RecordMatcher() {
    }

    /**
     * An instant record matches when its time lies in the range; an interval record when it
     * overlaps the range. Against a LocalRange the record's times are read in its own zone offsets,
     * or the system zone without them. Other records never match.
     */
    static boolean matches(Record r, RangeSource range) {
        boolean isInstant = r instanceof InstantaneousRecord;
        Instant start;
        Instant end;
        ZoneOffset startOffset;
        ZoneOffset endOffset;
        if (isInstant) {
            start = end = ((InstantaneousRecord) r).getTime();
            startOffset = endOffset = ((InstantaneousRecord) r).getZoneOffset();
        } else if (r instanceof IntervalRecord) {
            IntervalRecord interval = (IntervalRecord) r;
            start = interval.getStartTime();
            end = interval.getEndTime();
            startOffset = interval.getStartZoneOffset();
            endOffset = interval.getEndZoneOffset();
        } else {
            return false;
        }
        if (range instanceof TimeRange) {
            TimeRange timeRange = (TimeRange) range;
            return falls(start, end, timeRange.start, timeRange.end, isInstant);
        }
        LocalRange localRange = (LocalRange) range;
        return falls(toLocal(start, startOffset), toLocal(end, endOffset), localRange.start, localRange.end, isInstant);
    }

    private static <T extends Comparable<? super T>> boolean falls(T start, T end, T rangeStart, T rangeEnd, boolean isInstant) {
        if (isInstant) {
            return start.compareTo(rangeStart) >= 0 && start.compareTo(rangeEnd) < 0;
        }
        return start.compareTo(rangeEnd) < 0 && end.compareTo(rangeStart) > 0;
    }

    private static LocalDateTime toLocal(Instant time, ZoneOffset offset) {
        return LocalDateTime.ofInstant(time, offset != null ? offset : ZoneId.systemDefault());
    }
}
