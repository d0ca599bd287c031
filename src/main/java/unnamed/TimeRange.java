package unnamed;

import java.time.Instant;

/** The instants from start, inclusive, to end, exclusive. */
public final class TimeRange implements RangeSource {
    public final Instant start;
    public final Instant end;

    public TimeRange(Instant start, Instant end) {
        this.start = start;
        this.end = end;
    }
}
