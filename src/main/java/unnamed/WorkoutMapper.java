/*
 * Converts Health Connect exercise sessions into plain key/value maps. appendRecords first drops
 * excluded sessions when an exclusion list is given. For each remaining session it then adds a
 * route map when route data is present, or a route-less workout map when consent is required; any
 * other route result adds nothing. Both maps share the same top-level keys, so a receiver can
 * handle them alike.
 */
package unnamed;

import androidx.health.connect.client.records.ExerciseRoute;
import androidx.health.connect.client.records.ExerciseRouteResult;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.metadata.Metadata;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkoutMapper {
    public static Map toWorkoutMap(ExerciseSessionRecord summary) {
        Metadata meta = summary.getMetadata();
        // The metadata sets route_requires_consent to true and repeats the session id, the type
        // name and the start and end times in epoch milliseconds.
        Map metadataMap = CapacityHelper.mapOf(
                new ResultPair("workout_uuid", meta.getId()),
                new ResultPair("route_requires_consent", true),
                new ResultPair("workout_activity_type", ActivityTypeMapper.toName(summary.getExerciseType())),
                new ResultPair("workout_start_time", summary.getStartTime().toEpochMilli()),
                new ResultPair("workout_end_time", summary.getEndTime().toEpochMilli())
        );
        // The route is an empty list here. date_from and date_to are the session's start and end,
        // and both source fields carry the data origin's package name.
        return CapacityHelper.mapOf(
                new ResultPair("uuid", meta.getId()),
                new ResultPair("route", ListConstants.EMPTY),
                new ResultPair("date_from", summary.getStartTime().toEpochMilli()),
                new ResultPair("date_to", summary.getEndTime().toEpochMilli()),
                new ResultPair("source_id", meta.getDataOrigin().getPackageName()),
                new ResultPair("source_name", meta.getDataOrigin().getPackageName()),
                new ResultPair("device_model", meta.getDevice() != null ? meta.getDevice().getModel() : null),
                new ResultPair("recording_method", meta.getRecordingMethod()),
                new ResultPair("metadata", metadataMap)
        );
    }

    public static LinkedHashMap toRouteMap(ExerciseSessionRecord record, ExerciseRoute route) {
        // A null or empty route yields null, and appendRecords skips null, so such a session
        // produces no entry at all.
        if (route != null && !route.getRoute().isEmpty()) {
            Instant start = record.getStartTime();
            Instant end = record.getEndTime();
            Metadata meta = record.getMetadata();
            long dateFrom = start.toEpochMilli();
            long dateTo = end.toEpochMilli();

            List pts = route.getRoute();
            ArrayList routeMaps = new ArrayList(IterableSizes.sizeOf(pts));
            Iterator it = pts.iterator();

            while (it.hasNext()) {
                ExerciseRoute.Location point = (ExerciseRoute.Location) it.next();
                // Each point has a latitude, a longitude and a timestamp in epoch milliseconds.
                // Altitude and the two accuracy values are added in meters only when present, so
                // keys can differ from point to point.
                LinkedHashMap pointMap = CapacityHelper.linkedMapOf(
                        new ResultPair("latitude", point.getLatitude()),
                        new ResultPair("longitude", point.getLongitude()),
                        new ResultPair("timestamp", point.getTime().toEpochMilli())
                );
                if (point.getAltitude() != null) {
                    pointMap.put("altitude", point.getAltitude().getMeters());
                }
                if (point.getHorizontalAccuracy() != null) {
                    pointMap.put("horizontalAccuracy", point.getHorizontalAccuracy().getMeters());
                }
                if (point.getVerticalAccuracy() != null) {
                    pointMap.put("verticalAccuracy", point.getVerticalAccuracy().getMeters());
                }
                routeMaps.add(pointMap);
            }

            // The route's own first and last timestamps take precedence over the session bounds.
            Map first = (Map) ListUtils.first(routeMaps);
            Object firstValue = first != null ? first.get("timestamp") : null;
            // toEpochMilli values are stored as boxed Long, so real points pass this check and the
            // session bound is only a fallback. For example, points at 1000 and 5000 give
            // date_from 1000 and date_to 5000, whatever the session times are.
            Long firstTimestamp = firstValue instanceof Long ? (Long) firstValue : null;
            long routeDateFrom = firstTimestamp != null ? firstTimestamp : dateFrom;

            Map last = (Map) ListUtils.last(routeMaps);
            Object lastValue = last != null ? last.get("timestamp") : null;
            Long lastTimestamp = lastValue instanceof Long ? (Long) lastValue : null;
            long routeDateTo = lastTimestamp != null ? lastTimestamp : dateTo;

            // Unlike the consent map, this metadata leaves out the consent flag and adds
            // route_point_count, the number of mapped points.
            LinkedHashMap metadataMap = CapacityHelper.linkedMapOf(
                    new ResultPair("workout_uuid", meta.getId()),
                    new ResultPair("workout_activity_type", ActivityTypeMapper.toName(record.getExerciseType())),
                    new ResultPair("workout_start_time", start.toEpochMilli()),
                    new ResultPair("workout_end_time", end.toEpochMilli()),
                    new ResultPair("route_point_count", routeMaps.size())
            );

            // Insertion-ordered, so consumers see the keys in this order.
            return CapacityHelper.linkedMapOf(
                    new ResultPair("uuid", meta.getId()),
                    new ResultPair("route", routeMaps),
                    new ResultPair("date_from", routeDateFrom),
                    new ResultPair("date_to", routeDateTo),
                    new ResultPair("source_id", meta.getDataOrigin().getPackageName()),
                    new ResultPair("source_name", meta.getDataOrigin().getPackageName()),
                    new ResultPair("device_model", meta.getDevice() != null ? meta.getDevice().getModel() : null),
                    new ResultPair("recording_method", meta.getRecordingMethod()),
                    new ResultPair("metadata", metadataMap)
            );
        } else {
            return null;
        }
    }

    /**
     * Mapped entries are appended to results in the order of the records.
     */
    public void appendRecords(ArrayList records, List excludedWorkoutUuids, List results) {
        // Exclusion runs only for a non-empty list. Every record is cast to ExerciseSessionRecord,
        // so a record of another type throws ClassCastException.
        if (!excludedWorkoutUuids.isEmpty()) {
            ArrayList sessions = new ArrayList(IterableSizes.sizeOf(records));
            for (Object item : records) {
                sessions.add((ExerciseSessionRecord) item);
            }

            // The remaining sessions are copied into a new list that replaces only the local
            // reference, so the caller's list is not changed here.
            Iterable remaining = HealthChannelHandler.excludeListed(excludedWorkoutUuids, sessions);
            records = new ArrayList(IterableSizes.sizeOf(remaining));
            for (Record item : (Iterable<Record>) remaining) {
                records.add((ExerciseSessionRecord) item);
            }
        }

        for (Object element : records) {
            ExerciseSessionRecord r = (ExerciseSessionRecord) element;
            ExerciseRouteResult kind = r.getExerciseRouteResult();
            if (kind instanceof ExerciseRouteResult.Data) {
                LinkedHashMap mapped = toRouteMap(r, ((ExerciseRouteResult.Data) kind).getExerciseRoute());
                if (mapped != null) {
                    results.add(mapped);
                }
            } else if (kind instanceof ExerciseRouteResult.ConsentRequired) {
                results.add(toWorkoutMap(r));
            }
        }
    }

    public boolean accepts(CharSequence sequence) {
        // Always returns false, whatever the input.
        return false;
    }
}
