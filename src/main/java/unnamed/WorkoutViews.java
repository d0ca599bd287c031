package unnamed;

import androidx.health.connect.client.records.ExerciseRoute;
import androidx.health.connect.client.records.metadata.Metadata;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

// Views of Health Connect's workout records with the fields WorkoutMapper reads: the library's
// members are Kotlin properties, which Java reads only through getters.

/** A record's metadata. */
final class Metadata2 {
    final String uuid;
    final Origin origin;
    final Device device;
    final int recordingMethod;

    Metadata2(Metadata metadata) {
        uuid = metadata.getId();
        origin = new Origin(metadata.getDataOrigin().getPackageName());
        device = metadata.getDevice() != null ? new Device(metadata.getDevice().getModel()) : null;
        recordingMethod = metadata.getRecordingMethod();
    }

    static final class Origin {
        final String packageName;

        Origin(String packageName) {
            this.packageName = packageName;
        }
    }

    static final class Device {
        final String model;

        Device(String model) {
            this.model = model;
        }
    }
}

/** A workout's route: its points in time order. */
final class ExerciseRoute2 {
    final List<RoutePoint> points = new ArrayList<>();

    ExerciseRoute2(ExerciseRoute route) {
        for (ExerciseRoute.Location location : route.getRoute()) {
            points.add(new RoutePoint(location));
        }
    }
}

/** A route point; the optional lengths are in metres. */
final class RoutePoint {
    final double latitude;
    final double longitude;
    final Instant time;
    final Meters altitude;
    final Meters horizontalAccuracy;
    final Meters verticalAccuracy;

    RoutePoint(ExerciseRoute.Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        time = location.getTime();
        altitude = location.getAltitude() != null ? new Meters(location.getAltitude().getMeters()) : null;
        horizontalAccuracy = location.getHorizontalAccuracy() != null ? new Meters(location.getHorizontalAccuracy().getMeters()) : null;
        verticalAccuracy = location.getVerticalAccuracy() != null ? new Meters(location.getVerticalAccuracy().getMeters()) : null;
    }

    static final class Meters {
        private final double value;

        Meters(double value) {
            this.value = value;
        }

        double getValue() {
            return value;
        }
    }
}
