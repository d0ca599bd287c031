/*
 * Immutable floors-climbed interval for the Health Connect client library's IntervalRecord, with
 * value equality, hashing and a text form. Every field is assigned before any check runs. On API
 * 34 and above, validation goes to VersionGuard.validate. Below that, the constructor checks here
 * that startTime comes strictly before endTime and that floors passes the Preconditions bounds at
 * zero and 1.0E6.
 */
package unnamed;

import android.os.Build;

import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.records.FloorsClimbedRecord;
import androidx.health.connect.client.records.IntervalRecord;
import androidx.health.connect.client.records.metadata.Metadata;

import java.time.Instant;
import java.time.ZoneOffset;
import kotlin.jvm.internal.Intrinsics;

public final class FloorsClimbedInterval implements IntervalRecord {
    /**
     * Re-exposes the library's aggregate metric for summing floors over records of this kind.
     */
    public static final AggregateMetric<Double> FLOORS_CLIMBED_TOTAL = FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL;
    public final Instant startTime;
    public final ZoneOffset startZoneOffset;
    public final Instant endTime;
    public final ZoneOffset endZoneOffset;
    public final double floors;
    public final Metadata metadata;

    public FloorsClimbedInterval(Instant startTime, ZoneOffset startZoneOffset, Instant endTime, ZoneOffset endZoneOffset, double floors, Metadata metadata) {
        this.startTime = startTime;
        this.startZoneOffset = startZoneOffset;
        this.endTime = endTime;
        this.endZoneOffset = endZoneOffset;
        this.floors = floors;
        this.metadata = metadata;
        // The fields are already set, so VersionGuard.validate receives a fully populated object
        // and the inline checks below are skipped.
        if (Build.VERSION.SDK_INT >= 34) {
            VersionGuard.validate(this);
            return;
        }
        // Equal start and end times take the failing branch too, because isBefore is strict.
        if (startTime.isBefore(endTime)) {
            Preconditions.requireNonNegative(floors, "floors");
            Preconditions.requireNotMore(floors, 1.0E6d, "floors");
        } else {
            ExceptionThrower.fail("startTime must be before endTime.");
            // Reached only if ExceptionThrower.fail returns. Throwing null then raises a
            // NullPointerException, so construction never completes.
            throw null;
        }
    }

    @Override
    public Instant getEndTime() {
        return this.endTime;
    }

    @Override
    public ZoneOffset getEndZoneOffset() {
        return this.endZoneOffset;
    }

    @Override
    public Instant getStartTime() {
        return this.startTime;
    }

    @Override
    public ZoneOffset getStartZoneOffset() {
        return this.startZoneOffset;
    }

    @Override
    public Metadata getMetadata() {
        return this.metadata;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FloorsClimbedInterval)) {
            return false;
        }
        FloorsClimbedInterval record = (FloorsClimbedInterval) obj;
        // Floors is compared with primitive ==. Zone offsets may be null and go through the
        // null-safe areEqual, while times and metadata use equals directly.
        return this.floors == record.floors && this.startTime.equals(record.startTime) && Intrinsics.areEqual(this.startZoneOffset, record.startZoneOffset) && this.endTime.equals(record.endTime) && Intrinsics.areEqual(this.endZoneOffset, record.endZoneOffset) && this.metadata.equals(record.metadata);
    }

    public int hashCode() {
        // Folds in floors, start zone, end time, end zone and metadata in that order, with
        // multiplier 31; a null zone offset counts as 0. startTime is not mixed in, and equal
        // records still hash alike because every hashed field is also compared in equals.
        int hashCode = Double.hashCode(this.floors) * 31;
        ZoneOffset zoneOffset = this.startZoneOffset;
        int startZoneHash = (hashCode + (zoneOffset != null ? zoneOffset.hashCode() : 0)) * 31;
        int result = StringHelper.mixHash(this.endTime, startZoneHash, 31);
        ZoneOffset endZone = this.endZoneOffset;
        return ((result + (endZone != null ? endZone.hashCode() : 0)) * 31) + this.metadata.hashCode();
    }

    public String toString() {
        return "FloorsClimbedRecord(startTime=" + this.startTime + ", startZoneOffset=" + this.startZoneOffset + ", endTime=" + this.endTime + ", endZoneOffset=" + this.endZoneOffset + ", floors=" + this.floors + ", metadata=" + this.metadata + ")";
    }
}
