package unnamed;

import java.time.Instant;

/** A window's value with the latest time of the records in it (Instant.MAX when none was seen). */
public final class WindowResult {
    public final WindowValue value;
    public final Instant end;

    public WindowResult(WindowValue value, Instant end) {
        this.value = value;
        this.end = end;
    }
}
