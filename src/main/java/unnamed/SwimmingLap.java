package unnamed;

import java.time.Instant;

/** One lap of a swim as the call gives it; a null stroke style means none was given. */
final class SwimmingLap {
    final Instant start;
    final Instant end;
    final Integer strokeStyle;

    SwimmingLap(Instant start, Instant end, Integer strokeStyle) {
        this.start = start;
        this.end = end;
        this.strokeStyle = strokeStyle;
    }
}
