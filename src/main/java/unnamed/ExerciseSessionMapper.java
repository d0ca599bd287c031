/*
 * Converts a map of workout values into Health Connect records: one exercise session, plus
 * distance and total-calories records when those totals are given, all spanning the session's
 * start and end. Optional swimming details are checked for map shapes, stroke names, pool length,
 * and laps that lie inside the session, sorted and not overlapping. They then become session laps
 * and stroke segments. createMetadata gives each record the same metadata but a per-record client
 * ID. toBundle separately copies a string map into an Android Bundle.
 */
package unnamed;

import android.os.Bundle;

import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.ExerciseLap;
import androidx.health.connect.client.records.ExerciseRoute;
import androidx.health.connect.client.records.ExerciseSegment;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.units.Energy;
import androidx.health.connect.client.units.Length;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;

public abstract class ExerciseSessionMapper {
    /**
     * Each key and value is cast to String, so a non-string entry throws ClassCastException.
     */
    public static Bundle toBundle(Map map) {
        Bundle result = new Bundle();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            result.putString(key, value);
        }

        return result;
    }

    /**
     * Builds the session record, then a distance record and an energy record when those totals are
     * present. All of them share the session's interval. Returns null after reporting through
     * ExceptionThrower when the swimming details are malformed.
     */
    public static final ArrayList buildRecords(Map data, int recordType) {
        // The getClass calls on data, startTime, endTime and recordingMethodValue act as null
        // checks: a missing required value throws NullPointerException before any record is built.
        data.getClass();
        Object startTime = data.get("startTime");
        startTime.getClass();
        Instant start = Instant.ofEpochMilli(((Number) startTime).longValue());
        Object endTime = data.get("endTime");
        endTime.getClass();
        Instant end = Instant.ofEpochMilli(((Number) endTime).longValue());
        IntervalValidator.validate(start, end);

        // Offsets are optional; a missing one stays null and is passed on to every record. The
        // value must be an Integer, so a boxed Long here throws ClassCastException.
        Integer startOffsetSeconds = (Integer) data.get("startZoneOffsetSeconds");
        ZoneOffset startOffset;
        if (startOffsetSeconds != null) {
            startOffset = ZoneOffset.ofTotalSeconds(startOffsetSeconds.intValue());
        } else {
            startOffset = null;
        }

        Integer endOffsetSeconds = (Integer) data.get("endZoneOffsetSeconds");
        ZoneOffset endOffset = endOffsetSeconds != null ? ZoneOffset.ofTotalSeconds(endOffsetSeconds.intValue()) : null;
        Object recordingMethodValue = data.get("recordingMethod");
        recordingMethodValue.getClass();
        int recordingMethod = ((Number) recordingMethodValue).intValue();
        String clientRecordId = (String) data.get("clientRecordId");
        // The version arrives as a Double and is truncated toward zero, so 3.9 becomes version 3.
        Double clientRecordVersionValue = (Double) data.get("clientRecordVersion");
        Long clientRecordVersion;
        if (clientRecordVersionValue != null) {
            clientRecordVersion = (long) clientRecordVersionValue.doubleValue();
        } else {
            clientRecordVersion = null;
        }

        Integer deviceType = (Integer) data.get("deviceType");
        Map strokeStyles = SwimStrokeMappings.STROKE_STYLES;
        Object swimming = data.get("swimming");
        // laps is replaced only when a laps list is given, so swimming details without laps pass
        // all lap checks and yield no laps or segments.
        List laps = ListConstants.EMPTY;
        SwimmingLaps swimmingLaps;
        if (swimming == null) {
            // Without swimming details the session gets empty lap and segment lists.
            swimmingLaps = new SwimmingLaps(laps, 9, laps);
        } else {
            if (!(swimming instanceof Map)) {
                ExceptionThrower.fail("Argument 'swimming' must be a map");
                return null;
            }

            Map swimmingMap = (Map) swimming;
            // 74 is a pool swim, 73 an open water swim
            boolean poolSwim = recordType == 74;
            if (!poolSwim && recordType != 73) {
                ExceptionThrower.fail("Only pool and open water swims have swimming details");
                return null;
            }

            Object poolLengthValue = swimmingMap.get("poolLength");
            Number poolLength;
            if (poolLengthValue == null) {
                poolLength = null;
            } else {
                // A present but non-numeric poolLength fails here, before the pool-swim check, so
                // an open water swim with a string length reports the type error first.
                Number number = poolLengthValue instanceof Number ? (Number) poolLengthValue : null;
                if (number == null) {
                    ExceptionThrower.fail("'poolLength' must be a number");
                    return null;
                }

                double length = number.doubleValue();
                if (!poolSwim) {
                    ExceptionThrower.fail("Only pool swims have a pool length");
                    return null;
                }

                // The negated comparisons also reject NaN, which fails both; for example 25.0
                // passes, while 0.0 and 1000.5 fail.
                if (!(length > 0.0) || !(length <= 1000.0)) {
                    ExceptionThrower.fail("The pool length must be more than 0 and at most 1000 m");
                    return null;
                }

                poolLength = length;
            }

            Object lapsValue = swimmingMap.get("laps");
            if (lapsValue != null) {
                if (!(lapsValue instanceof List)) {
                    ExceptionThrower.fail("Swimming 'laps' must be a list");
                    return null;
                }

                Iterable lapItems = (Iterable) lapsValue;
                // The list is pre-sized from the lap count and laps are parsed in order; the first
                // bad lap aborts the whole build.
                ArrayList parsedLaps = new ArrayList<>(IterableSizes.sizeOrDefault(lapItems));
                laps = parsedLaps;
                for (Object item : lapItems) {
                    Map lapMap = item instanceof Map ? (Map) item : null;
                    if (lapMap == null) {
                        ExceptionThrower.fail("A swimming lap must be a map");
                        return null;
                    }

                    Object strokeStyleValue = lapMap.get("strokeStyle");
                    // A strokeStyle that is missing or not a string becomes a null name and still
                    // goes through the map lookup; only the literal "unknown" yields a lap with no
                    // stroke.
                    String strokeStyleName = strokeStyleValue instanceof String ? (String) strokeStyleValue : null;
                    Integer strokeStyle;
                    if (Intrinsics.areEqual(strokeStyleName, "unknown")) {
                        strokeStyle = null;
                    } else {
                        strokeStyle = (Integer) SwimStrokeMappings.STROKE_STYLES.get(strokeStyleName);
                        if (strokeStyle == null) {
                            ExceptionThrower.failJoined(strokeStyleName, " is not a stroke style");
                            return null;
                        }
                    }

                    Instant lapStart = Instant.ofEpochMilli(SwimStrokeMappings.getLong(lapMap, "startTime"));
                    Instant lapEnd = Instant.ofEpochMilli(SwimStrokeMappings.getLong(lapMap, "endTime"));
                    // Each lap's own interval is checked with the same validator as the session
                    // before the lap is stored.
                    IntervalValidator.validate(lapStart, lapEnd);
                    parsedLaps.add(new SwimmingLap(lapStart, lapEnd, strokeStyle));
                }
            }

            // Boundaries are inclusive: a lap ending exactly at the session end is accepted.
            for (SwimmingLap lap : (List<SwimmingLap>) laps) {
                if (lap.start.isBefore(start) || lap.end.isAfter(end)) {
                    ExceptionThrower.fail("Swimming laps must be within the workout");
                    return null;
                }
            }

            // Each pair holds a lap and the lap stored after it. Touching laps pass, for example
            // 0–60 s then 60–120 s, but 0–61 s then 60–120 s fails as an overlap.
            for (ResultPair pair : (List<ResultPair>) ListUtils.zipWithNext(laps)) {
                SwimmingLap previous = (SwimmingLap) pair.first;
                SwimmingLap next = (SwimmingLap) pair.second;
                if (next.start.isBefore(previous.start)) {
                    ExceptionThrower.fail("Swimming laps must be sorted by start time");
                    return null;
                }

                if (previous.end.isAfter(next.start)) {
                    ExceptionThrower.fail("Swimming laps must not overlap");
                    return null;
                }
            }

            // Every lap gets the same length: the pool length in meters when one was given,
            // otherwise null.
            Length lapLength;
            if (poolLength != null) {
                double length = poolLength.doubleValue();
                Length.Companion lengthCompanion = Length.Companion;
                lapLength = Length.meters(length);
            } else {
                lapLength = null;
            }

            ArrayList lapRecords = new ArrayList<>(IterableSizes.sizeOrDefault(laps));
            for (SwimmingLap lap : (List<SwimmingLap>) laps) {
                lapRecords.add(new ExerciseLap(lap.start, lap.end, lapLength));
            }

            // Laps with an unknown stroke produce no segment, so this list can be shorter than the
            // lap list while each segment still spans exactly its lap.
            ArrayList strokeRecords = new ArrayList<>();
            for (SwimmingLap lap : (List<SwimmingLap>) laps) {
                Number strokeStyle = lap.strokeStyle;
                ExerciseSegment strokeRecord;
                if (strokeStyle != null) {
                    int style = strokeStyle.intValue();
                    Object strokeCompanion = ExerciseSegment.Companion;
                    strokeRecord = new ExerciseSegment(lap.start, lap.end, style, 0);
                } else {
                    strokeRecord = null;
                }

                if (strokeRecord != null) {
                    strokeRecords.add(strokeRecord);
                }
            }

            swimmingLaps = new SwimmingLaps(lapRecords, 9, strokeRecords);
        }

        String title = (String) data.get("title");
        // The title falls back to activityType when no title is given; both may be null.
        String sessionTitle = title == null ? (String) data.get("activityType") : title;
        List segments = (List) swimmingLaps.segments;
        List sessionLaps = (List) swimmingLaps.laps;
        // The session keeps the client record ID unchanged, while the derived records below append
        // a suffix so the IDs differ.
        Metadata metadata = createMetadata(recordingMethod, clientRecordId, clientRecordVersion, deviceType, "");
        Record[] records = {new ExerciseSessionRecord(start, startOffset, end, endOffset, metadata, recordType, sessionTitle, null, segments, sessionLaps, (ExerciseRoute) null, null)};
        List recordList = Arrays.asList(records);
        ArrayList result = new ArrayList<>(recordList);

        // Distance is taken as whole meters; with no total, no distance record is added.
        Integer totalDistance = (Integer) data.get("totalDistance");
        if (totalDistance != null) {
            int distance = totalDistance.intValue();
            Object distanceCompanion = DistanceRecord.Companion;
            Length.Companion lengthCompanion = Length.Companion;
            Length length = Length.meters(distance);
            Metadata distanceMetadata = createMetadata(recordingMethod, clientRecordId, clientRecordVersion, deviceType, ":distance");
            result.add(new DistanceRecord(start, startOffset, end, endOffset, length, distanceMetadata));
        }

        // Energy is taken as whole kilocalories and gets its own suffixed client ID, as the
        // distance record does.
        Integer totalEnergyBurned = (Integer) data.get("totalEnergyBurned");
        if (totalEnergyBurned != null) {
            int energyBurned = totalEnergyBurned.intValue();
            Object energyRecordCompanion = TotalCaloriesBurnedRecord.Companion;
            Energy.Companion energyCompanion = Energy.Companion;
            Energy energy = Energy.kilocalories(energyBurned);
            Metadata energyMetadata = createMetadata(recordingMethod, clientRecordId, clientRecordVersion, deviceType, ":calories");
            result.add(new TotalCaloriesBurnedRecord(start, startOffset, end, endOffset, energy, energyMetadata));
        }

        return result;
    }

    /**
     * A null clientRecordId stays null rather than becoming the suffix alone; otherwise "run-1"
     * with ":distance" becomes "run-1:distance".
     */
    public static final Metadata createMetadata(int recordingMethod, String clientRecordId, Long clientRecordVersion, Integer deviceType, String suffix) {
        return MetadataFactory.buildMetadata(recordingMethod, clientRecordId != null ? clientRecordId.concat(suffix) : null, clientRecordVersion, deviceType);
    }
}
