package unnamed;

import androidx.health.connect.client.records.Record;

import java.time.Instant;
import java.time.ZoneOffset;

/** A record taken at one instant. */
public interface InstantRecord extends Record {
    Instant getTime();

    ZoneOffset getZoneOffset();
}
