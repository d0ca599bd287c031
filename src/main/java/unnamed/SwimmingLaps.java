package unnamed;

import java.util.List;

/** The laps and the stroke segments built from a swim's details. */
final class SwimmingLaps {
    final List laps;
    final List segments;

    /** kind is the selector of the class R8 merged this holder into; it has one shape here. */
    SwimmingLaps(List laps, int kind, List segments) {
        this.laps = laps;
        this.segments = segments;
    }
}
