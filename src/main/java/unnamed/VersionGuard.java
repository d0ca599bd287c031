package unnamed;

import android.health.connect.datatypes.Metadata;

/** From API 34: builds the platform's floors record, whose builder refuses invalid values. */
final class VersionGuard {
    private VersionGuard() {
    }

    static void validate(FloorsClimbedInterval record) {
        HealthConnectRecordFactory.newFloorsClimbedRecordBuilder(new Metadata.Builder().build(), record.startTime, record.endTime, record.floors).build();
    }
}
