/*
 * Static factories for Android platform Health Connect objects. Each method passes its arguments
 * unchanged to one platform constructor and returns the result. Builders come back unfinished:
 * nothing here sets optional fields or calls build, so the caller does both.
 */
package unnamed;

import android.health.connect.changelog.ChangeLogsRequest;
import android.health.connect.datatypes.BodyTemperatureRecord;
import android.health.connect.datatypes.BodyWaterMassRecord;
import android.health.connect.datatypes.CyclingPedalingCadenceRecord;
import android.health.connect.datatypes.Device;
import android.health.connect.datatypes.ExerciseRoute;
import android.health.connect.datatypes.FloorsClimbedRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.PowerRecord;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.SpeedRecord;
import android.health.connect.datatypes.StepsCadenceRecord;
import android.health.connect.datatypes.units.Mass;
import android.health.connect.datatypes.units.Power;
import android.health.connect.datatypes.units.Temperature;
import android.health.connect.datatypes.units.Velocity;

import java.time.Instant;
import java.util.ArrayList;

public abstract class HealthConnectRecordFactory {
    /**
     * measurementLocation is the platform's integer location code and is passed on unchecked.
     */
    public static BodyTemperatureRecord.Builder newBodyTemperatureRecordBuilder(Metadata metadata, Instant time, int measurementLocation, Temperature temperature) {
        return new BodyTemperatureRecord.Builder(metadata, time, measurementLocation, temperature);
    }

    public static BodyWaterMassRecord.Builder newBodyWaterMassRecordBuilder(Metadata metadata, Instant time, Mass mass) {
        return new BodyWaterMassRecord.Builder(metadata, time, mass);
    }

    /**
     * The rate comes before the time, matching the platform constructor's argument order.
     */
    public static CyclingPedalingCadenceRecord.CyclingPedalingCadenceRecordSample newCyclingPedalingCadenceSample(double revolutionsPerMinute, Instant time) {
        return new CyclingPedalingCadenceRecord.CyclingPedalingCadenceRecordSample(revolutionsPerMinute, time);
    }

    // The following methods are intentionally empty.
    public static void noOpFirst() {
    }

    public static void noOpSecond() {
    }

    public static void noOpThird() {
    }

    public static void noOpFourth() {
    }

    public static void noOpFifth() {
    }

    public static void noOpSixth() {
    }

    public static void noOpSeventh() {
    }

    public static void noOpEighth() {
    }

    public static void noOpNinth() {
    }

    /**
     * Returns a builder with no device fields set.
     */
    public static Device.Builder newDeviceBuilder() {
        return new Device.Builder();
    }

    /**
     * Only time, latitude and longitude are set; any further location fields are left at the
     * builder's defaults.
     */
    public static ExerciseRoute.Location.Builder newExerciseLocationBuilder(Instant time, double latitude, double longitude) {
        return new ExerciseRoute.Location.Builder(time, latitude, longitude);
    }

    /**
     * The location list is handed to the platform constructor as given.
     */
    public static ExerciseRoute newExerciseRoute(ArrayList<ExerciseRoute.Location> routeLocations) {
        return new ExerciseRoute(routeLocations);
    }

    /**
     * The platform floors record takes no zone offsets here, unlike FloorsClimbedInterval. Floors
     * and times are passed through without the checks that FloorsClimbedInterval makes.
     */
    public static FloorsClimbedRecord.Builder newFloorsClimbedRecordBuilder(Metadata metadata, Instant startTime, Instant endTime, double floors) {
        return new FloorsClimbedRecord.Builder(metadata, startTime, endTime, floors);
    }

    /**
     * This method checks nothing about the interval or the samples; any such check happens in the
     * platform builder.
     */
    public static PowerRecord.Builder newPowerRecordBuilder(Metadata metadata, Instant startTime, Instant endTime, ArrayList<PowerRecord.PowerRecordSample> samples) {
        return new PowerRecord.Builder(metadata, startTime, endTime, samples);
    }

    /**
     * Power comes before time, as in the platform sample constructor.
     */
    public static PowerRecord.PowerRecordSample newPowerRecordSample(Power power, Instant time) {
        return new PowerRecord.PowerRecordSample(power, time);
    }

    public static SleepSessionRecord.Builder newSleepSessionRecordBuilder(Metadata metadata, Instant startTime, Instant endTime) {
        return new SleepSessionRecord.Builder(metadata, startTime, endTime);
    }

    /**
     * sleepStageType is the platform's integer stage code; the times and the code are passed on
     * unchecked.
     */
    public static SleepSessionRecord.Stage newSleepStage(Instant startTime, Instant endTime, int sleepStageType) {
        return new SleepSessionRecord.Stage(startTime, endTime, sleepStageType);
    }

    public static SpeedRecord.SpeedRecordSample newSpeedRecordSample(Velocity velocity, Instant time) {
        return new SpeedRecord.SpeedRecordSample(velocity, time);
    }

    /**
     * As with power records, samples and times go to the platform builder without checks here.
     */
    public static StepsCadenceRecord.Builder newStepsCadenceRecordBuilder(Metadata metadata, Instant startTime, Instant endTime, ArrayList<StepsCadenceRecord.StepsCadenceRecordSample> samples) {
        return new StepsCadenceRecord.Builder(metadata, startTime, endTime, samples);
    }

    /**
     * The token marks a point in the platform change log from which the request will read.
     */
    public static ChangeLogsRequest.Builder newChangeLogsRequestBuilder(String token) {
        return new ChangeLogsRequest.Builder(token);
    }
}
