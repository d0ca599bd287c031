package unnamed

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration

/** The metrics to aggregate in buckets of period over a time range, from the given origins (all when empty). */
data class AggregateByDurationRequest(
    val aggregationTypes: Set<AggregateMetric<*>>,
    val timeRange: TimeRangeFilter,
    val period: Duration,
    val dataOrigins: Set<DataOrigin> = emptySet(),
)
