/*
 * Feeds each record to the window's aggregate and tracks the window's offset and end. The offset
 * comes from the first record added and is then kept. The end moves forward to the latest record
 * time seen. Instantaneous records give their time and zone offset. Any other record is cast to
 * IntervalRecord and gives its end time and start zone offset.
 */
package unnamed;

import androidx.health.connect.client.records.InstantaneousRecord;
import androidx.health.connect.client.records.IntervalRecord;
import androidx.health.connect.client.records.Record;

import java.time.Instant;
import java.time.ZoneOffset;

/**
 * One window's aggregate, with the first zone offset and the latest end time of the records added.
 */
final class WindowBucket {
    final WindowAggregate aggregate;
    final Instant start;
    /**
     * Null until the first add.
     */
    ZoneOffset offset;
    Instant end;

    WindowBucket(WindowAggregate aggregate, Instant start) {
        this.aggregate = aggregate;
        this.start = start;
    }

    void add(Record r) {
        this.aggregate.add(r);
        Instant recordEnd;
        ZoneOffset recordOffset;
        if (r instanceof InstantaneousRecord) {
            recordEnd = ((InstantaneousRecord) r).getTime();
            recordOffset = ((InstantaneousRecord) r).getZoneOffset();
        } else {
            recordEnd = ((IntervalRecord) r).getEndTime();
            recordOffset = ((IntervalRecord) r).getStartZoneOffset();
        }
        if (this.offset == null) {
            this.offset = recordOffset;
        }
        // For example, adding records that end at 10:05 and then 10:02 leaves end at 10:05.
        if (this.end == null || recordEnd.isAfter(this.end)) {
            this.end = recordEnd;
        }
    }
}
