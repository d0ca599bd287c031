/*
 * Answers the platform health service's aggregate, grouped aggregate, change-log token, read and
 * delete calls from the public records list. Each call's request, or the filter list for deletes,
 * is appended to requests in call order. Every answer goes to onResult through the given executor,
 * and onError is never called. Record selection keeps the list order and takes records whose start
 * time lies in the filter's start-inclusive, end-exclusive range. A record must also come from one
 * of the requested origins, where an empty origin set means any origin.
 */
package android.health.connect;

import android.content.Context;
import android.health.connect.changelog.ChangeLogTokenRequest;
import android.health.connect.changelog.ChangeLogTokenResponse;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/** Test stand-in for the platform health service: answers from a list of steps records, oldest first, and keeps the requests. */
public class FakeHealthConnectManager extends HealthConnectManager {
    public final List<StepsRecord> records = new ArrayList<>();
    public final List<Object> requests = new ArrayList<>();

    public FakeHealthConnectManager(Context context) {
        super(context, null);
    }

    /**
     * The cast means a local-time filter throws ClassCastException. For a range from 10:00 to
     * 11:00, a record starting at 10:00 is taken and one starting at 11:00 is not.
     */
    private List<StepsRecord> select(TimeRangeFilter filter, Set<?> origins) {
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) filter;
        return records.stream().filter(r -> !r.getStartTime().isBefore(range.getStartTime()) && r.getStartTime().isBefore(range.getEndTime())
                && (origins.isEmpty() || origins.contains(r.getMetadata().getDataOrigin()))).toList();
    }

    /**
     * Sums the step counts of the records selected for this window, so a window with no records
     * gives 0. The map holds the total only when the request asks for STEPS_COUNT_TOTAL, and is
     * empty otherwise.
     */
    private Map<Integer, AggregateResult<?>> totals(AggregateRecordsRequest<?> request, Instant start, Instant end) {
        TimeRangeFilter range = new TimeInstantRangeFilter.Builder().setStartTime(start).setEndTime(end).build();
        long sum = select(range, request.getDataOriginsFilters()).stream().mapToLong(StepsRecord::getCount).sum();
        return request.getAggregationTypes().contains(StepsRecord.STEPS_COUNT_TOTAL) ? Map.of(StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier(), new AggregateResult<>(sum)) : Map.of();
    }

    @Override
    public <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor, OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
        requests.add(request);
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        // The totals are computed inside the task the executor runs, so changes to records made
        // before it runs are counted.
        executor.execute(() -> callback.onResult(new AggregateRecordsResponse<>(totals(request, range.getStartTime(), range.getEndTime()))));
    }

    @Override
    public <T> void aggregateGroupByDuration(AggregateRecordsRequest<T> request, Duration duration, Executor executor, OutcomeReceiver<List<AggregateRecordsGroupedByDurationResponse<T>>, HealthConnectException> callback) {
        requests.add(request);
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        List<AggregateRecordsGroupedByDurationResponse<T>> buckets = new ArrayList<>();
        // Buckets step by duration from the range start, and the last bucket always ends at its
        // start plus duration. A range from 0 to 90 minutes with a one-hour duration gives buckets
        // 0–60 and 60–120, and the second sums records up to 120. An empty range gives no buckets.
        for (Instant start = range.getStartTime(); start.isBefore(range.getEndTime()); start = start.plus(duration)) {
            buckets.add(new AggregateRecordsGroupedByDurationResponse<>(start, start.plus(duration), totals(request, start, start.plus(duration))));
        }
        executor.execute(() -> callback.onResult(buckets));
    }

    @Override
    public void getChangeLogToken(ChangeLogTokenRequest request, Executor executor, OutcomeReceiver<ChangeLogTokenResponse, HealthConnectException> callback) {
        requests.add(request);
        // The token is the number of requests so far, this one included, so three calls in a row
        // give 1, 2 and 3.
        executor.execute(() -> callback.onResult(new ChangeLogTokenResponse(String.valueOf(requests.size()))));
    }

    /** The page token is the next record's place; a request with a token reads oldest first. */
    @Override
    public <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor, OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        requests.add(request);
        // Only filter-based read requests are handled; any other request fails this cast.
        ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
        List<StepsRecord> selected = new ArrayList<>(select(filters.getTimeRangeFilter(), filters.getDataOrigins()));
        if (!filters.isAscending()) {
            Collections.reverse(selected);
        }
        // The token is an index into the selected list after ordering, and a negative token starts
        // at 0. With five records and page size 2, token 2 gives indices 2 and 3 and next token 4.
        // Token 4 then gives index 4 and next token -1.
        int offset = (int) Math.max(0, filters.getPageToken());
        int next = Math.min(offset + filters.getPageSize(), selected.size());
        // A view of selected, taken before the callback runs. An offset past the list size makes
        // subList throw.
        List<T> page = (List<T>) selected.subList(offset, next);
        executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(page, next < selected.size() ? next : -1)));
    }

    @Override
    public void deleteRecords(List<RecordIdFilter> filters, Executor executor, OutcomeReceiver<Void, HealthConnectException> callback) {
        requests.add(filters);
        for (RecordIdFilter f : filters) {
            // A steps record is removed when its id or its client record id equals the filter's.
            // Filters for other record types remove nothing.
            records.removeIf(r -> f.getRecordType() == StepsRecord.class && (r.getMetadata().getId().equals(f.getId()) || r.getMetadata().getClientRecordId().equals(f.getClientRecordId())));
        }
        executor.execute(() -> callback.onResult(null));
    }
}
