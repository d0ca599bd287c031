package unnamed

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.time.TimeRangeFilter

/** The metrics to aggregate over a time range, from the given origins (all when empty). */
data class AggregateQuery(
    val aggregationTypes: Set<AggregateMetric<*>>,
    val timeRange: TimeRangeFilter,
    val dataOrigins: Set<DataOrigin> = emptySet(),
)

/** Whether the platform has an aggregation type for this metric. */
fun AggregateMetric<*>.isPlatformSupported(): Boolean = try {
    toAggregationType()
    true
} catch (e: IllegalArgumentException) {
    false
}
