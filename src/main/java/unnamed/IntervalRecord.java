package unnamed;

import androidx.health.connect.client.records.Record;

import java.time.Instant;
import java.time.ZoneOffset;

/** A record that covers a time interval. */
public interface IntervalRecord extends Record {
    Instant getStartTime();

    Instant getEndTime();

    ZoneOffset getStartZoneOffset();

    ZoneOffset getEndZoneOffset();
}
