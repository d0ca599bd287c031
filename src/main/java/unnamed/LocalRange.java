package unnamed;

import java.time.LocalDateTime;

/** The local date-times from start, inclusive, to end, exclusive. */
public final class LocalRange implements RangeSource {
    public final LocalDateTime start;
    public final LocalDateTime end;

    public LocalRange(LocalDateTime start, LocalDateTime end) {
        this.start = start;
        this.end = end;
    }
}
