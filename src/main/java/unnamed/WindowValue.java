package unnamed;

import java.time.Instant;
import java.time.ZoneOffset;

/** One window's aggregated value with the window's start, end and zone offset. */
public final class WindowValue {
    public final Object value;
    public final Instant start;
    public final Instant end;
    public final ZoneOffset zoneOffset;
    /** Its only caller passes false. */
    public final boolean flag;

    public WindowValue(Object value, Instant start, Instant end, ZoneOffset zoneOffset, boolean flag) {
        this.value = value;
        this.start = start;
        this.end = end;
        this.zoneOffset = zoneOffset;
        this.flag = flag;
    }
}
