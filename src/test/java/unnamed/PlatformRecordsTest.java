/*
 * Tests helpers that build Android platform health records and the plugin's own record and
 * window-aggregation types. The first test checks that each HealthConnectRecordFactory method
 * carries its arguments into the built object. The second checks FloorsClimbedInterval equality
 * and its validation on the running SDK and with SDK_INT forced to 33. The third feeds interval
 * and instantaneous records into TimeWindowAggregator and checks which hourly windows count them,
 * each window's offset, and the order of results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static unnamed.HealthConnectRecordFactory.*;

import android.health.connect.datatypes.ExerciseRoute;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.PowerRecord;
import android.health.connect.datatypes.StepsCadenceRecord;
import android.health.connect.datatypes.units.Mass;
import android.health.connect.datatypes.units.Power;
import android.health.connect.datatypes.units.Temperature;
import android.health.connect.datatypes.units.Velocity;
import android.os.Build;
import androidx.health.connect.client.records.Record;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformRecordsTest {
    private static final Instant T0 = Instant.parse("2024-05-01T00:00:00Z");
    private static final androidx.health.connect.client.records.metadata.Metadata META = androidx.health.connect.client.records.metadata.Metadata.manualEntry();

    /**
     * Builds an instant from an HH:mm string on the same day as T0; at("01:30") is 90 minutes
     * after T0.
     */
    private static Instant at(String time) {
        return Instant.parse("2024-05-01T" + time + ":00Z");
    }

    @Test
    public void factoriesBuildPlatformRecordsWithTheValuesGiven() {
        // One empty platform metadata serves the builders below.
        Metadata m = new Metadata.Builder().build();
        Instant t1 = T0.plusSeconds(60);
        assertEquals(36.6, newBodyTemperatureRecordBuilder(m, T0, 3, Temperature.fromCelsius(36.6)).build().getTemperature().getInCelsius(), 0);
        assertEquals(Mass.fromGrams(900), newBodyWaterMassRecordBuilder(m, T0, Mass.fromGrams(900)).build().getBodyWaterMass());
        assertEquals(80, newCyclingPedalingCadenceSample(80, T0).getRevolutionsPerMinute(), 0);
        assertEquals("m1", newDeviceBuilder().setModel("m1").build().getModel());
        ExerciseRoute.Location location = newExerciseLocationBuilder(T0, 1.5, 2.5).build();
        assertEquals(2.5, location.getLongitude(), 0);
        // The built route returns locations equal to the list passed in.
        assertEquals(List.of(location), newExerciseRoute(new ArrayList<>(List.of(location))).getRouteLocations());
        assertEquals(4, newFloorsClimbedRecordBuilder(m, T0, t1, 4).build().getFloors(), 0);
        PowerRecord.PowerRecordSample power = newPowerRecordSample(Power.fromWatts(5), T0);
        assertEquals(List.of(power), newPowerRecordBuilder(m, T0, t1, new ArrayList<>(List.of(power))).build().getSamples());
        assertEquals(t1, newSleepSessionRecordBuilder(m, T0, t1).build().getEndTime());
        assertEquals(2, newSleepStage(T0, t1, 2).getType());
        assertEquals(Velocity.fromMetersPerSecond(3), newSpeedRecordSample(Velocity.fromMetersPerSecond(3), T0).getSpeed());
        StepsCadenceRecord.StepsCadenceRecordSample cadence = new StepsCadenceRecord.StepsCadenceRecordSample(10, T0);
        assertEquals(List.of(cadence), newStepsCadenceRecordBuilder(m, T0, t1, new ArrayList<>(List.of(cadence))).build().getSamples());
        assertEquals("token", newChangeLogsRequestBuilder("token").build().getToken());
    }

    @Test
    public void floorsRecordIsValidatedOnEitherPlatformPath() {
        // Arguments are start, start offset, end, end offset, floors and metadata; equal values
        // give equal objects and hash codes, and a different floor count makes them unequal.
        FloorsClimbedInterval record = new FloorsClimbedInterval(T0, ZoneOffset.UTC, at("01:00"), null, 3, META);
        FloorsClimbedInterval same = new FloorsClimbedInterval(T0, ZoneOffset.UTC, at("01:00"), null, 3, META);
        assertEquals(record, same);
        assertEquals(record.hashCode(), same.hashCode());
        assertNotEquals(record, new FloorsClimbedInterval(T0, ZoneOffset.UTC, at("01:00"), null, 4, META));
        // From API 34 the platform builder refuses the values.
        assertThrows(IllegalArgumentException.class, () -> new FloorsClimbedInterval(at("01:00"), null, T0, null, 3, META));
        assertThrows(IllegalArgumentException.class, () -> new FloorsClimbedInterval(T0, null, at("01:00"), null, 2e6, META));
        // SDK_INT is saved and set to 33 so the constructor follows its below-34 path, whose
        // messages are checked here; the finally block restores it so later tests see the real
        // level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            // Equal start and end times are refused too, not only reversed ones.
            assertEquals("startTime must be before endTime.", assertThrows(IllegalArgumentException.class, () -> new FloorsClimbedInterval(T0, null, T0, null, 3, META)).getMessage());
            assertEquals("floors must not be negative", assertThrows(IllegalArgumentException.class, () -> new FloorsClimbedInterval(T0, null, at("01:00"), null, -1, META)).getMessage());
            // The bound is 1,000,000 floors and the message reports the value given.
            assertEquals("floors must not be more than 1000000.0, currently 2000000.0.", assertThrows(IllegalArgumentException.class, () -> new FloorsClimbedInterval(T0, null, at("01:00"), null, 2e6, META)).getMessage());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aggregatorFillsWindowsAlignedToTheRangeStart() {
        // The factory is called for each window and returns a fresh counter, so a window's value
        // is the number of records added to it; the range argument is not used.
        Function1<Object, Object> counter = range -> new WindowAggregate() {
            int count;

            public Object getValue() {
                return count;
            }

            public void add(Record r) {
                count++;
            }
        };
        // One-hour windows are aligned to T0, the range start, and the last is clipped at 10:30.
        TimeWindowAggregator aggregator = new TimeWindowAggregator(new TimeRange(T0, at("10:30")), Duration.ofHours(1), counter);
        // Spans 01:30 to 03:15, so it counts in the 01, 02 and 03 windows, which take its +02:00
        // offset.
        aggregator.add(new FloorsClimbedInterval(at("01:30"), ZoneOffset.ofHours(2), at("03:15"), null, 1, META));
        // Lands in the 02 window; its null offset leaves that window's +02:00 from the first
        // record, and the count becomes 2.
        aggregator.add(new FloorsClimbedInterval(at("02:10"), null, at("02:20"), null, 1, META));
        // Counts in the 09 window and in the clipped 10:00-10:30 window.
        aggregator.add(new FloorsClimbedInterval(at("09:50"), ZoneOffset.UTC, at("10:50"), null, 1, META));
        // Starts at 10:40, after the range end, so no window counts it.
        aggregator.add(new FloorsClimbedInterval(at("10:40"), null, at("10:50"), null, 1, META));
        // Earlier than every record before it, yet its window is listed after theirs: results
        // follow the order windows were first touched, not time order.
        aggregator.add(new FloorsClimbedInterval(at("00:10"), ZoneOffset.ofHours(1), at("00:20"), null, 1, META));
        // Health Connect's own interval and instantaneous records are aggregated the same way.
        aggregator.add(new androidx.health.connect.client.records.StepsRecord(at("04:10"), ZoneOffset.UTC, at("04:20"), null, 5, META));
        // An instantaneous record falls in the window holding its time, here 06:00-07:00.
        aggregator.add(new androidx.health.connect.client.records.WeightRecord(at("06:05"), ZoneOffset.UTC, androidx.health.connect.client.units.Mass.kilograms(70), META));
        List<String> windows = new ArrayList<>();
        for (Object result : (List<?>) aggregator.getValues()) {
            WindowValue value = ((WindowResult) result).value;
            // substring(11, 16) cuts HH:mm out of the ISO-8601 instant text, e.g. 01:00 from a
            // string ending T01:00:00Z.
            windows.add(value.start.toString().substring(11, 16) + "-" + value.end.toString().substring(11, 16) + " " + value.zoneOffset + " " + value.value);
        }
        assertEquals(List.of("01:00-02:00 +02:00 1", "02:00-03:00 +02:00 2", "03:00-04:00 +02:00 1", "09:00-10:00 Z 1", "10:00-10:30 Z 1", "00:00-01:00 +01:00 1", "04:00-05:00 Z 1", "06:00-07:00 Z 1"), windows);
    }
}
