// Stands in for Health Connect's ActivityIntensityRecord, a record of a newer client than the one
// served here: the constructor the code calls and the members of an interval record. It is Java
// because IntervalRecord is internal to the library's Kotlin.
package androidx.health.connect.client.records;

import androidx.health.connect.client.records.metadata.Metadata;
import java.time.Instant;
import java.time.ZoneOffset;

public final class ActivityIntensityRecord implements IntervalRecord {
    private final Instant startTime;
    private final ZoneOffset startZoneOffset;
    private final Instant endTime;
    private final ZoneOffset endZoneOffset;
    private final Metadata metadata;
    private final int activityIntensityType;

    public ActivityIntensityRecord(Instant startTime, ZoneOffset startZoneOffset, Instant endTime, ZoneOffset endZoneOffset, Metadata metadata, int activityIntensityType) {
        this.startTime = startTime;
        this.startZoneOffset = startZoneOffset;
        this.endTime = endTime;
        this.endZoneOffset = endZoneOffset;
        this.metadata = metadata;
        this.activityIntensityType = activityIntensityType;
    }

    public Instant getStartTime() { return startTime; }
    public ZoneOffset getStartZoneOffset() { return startZoneOffset; }
    public Instant getEndTime() { return endTime; }
    public ZoneOffset getEndZoneOffset() { return endZoneOffset; }
    public Metadata getMetadata() { return metadata; }
    public int getActivityIntensityType() { return activityIntensityType; }
}
