// Stands in for the Health Connect service of a device: the HealthConnectClient handed to the
// health plugin by the example and the tests. It is connect-testing's FakeHealthConnectClient with
// what the fake lacks: reads that choose records by their (start) time as the platform does and
// return them in the requested time order, RemoteException("No records") for an unknown id as the
// platform throws, records of types the fake does not know (kept here), aggregates computed from
// the stored records, and feature status from the caller's set.
package unnamed

import android.os.RemoteException
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.impl.converters.datatype.RECORDS_CLASS_NAME_MAP
import androidx.health.connect.client.impl.converters.datatype.RECORDS_TYPE_NAME_MAP
import androidx.health.connect.client.records.ActivityIntensityRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.testing.AggregationResult as aggregationResultOf
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.populatedWithTestValues
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.reflect.KClass

class HealthConnectStandIn private constructor(
    private var packageName: String,
    private val availableFeatures: Set<Int>,
    private val fake: FakeHealthConnectClient,
) : HealthConnectClient by fake {
    /** A service holding no records, for the app [packageName], with the permissions and features given. */
    constructor(packageName: String, grantedPermissions: Set<String>, availableFeatures: Set<Int>) : this(
        packageName, availableFeatures,
        FakeHealthConnectClient(packageName, Clock.systemUTC(), FakePermissionController(false).apply { grantPermissions(grantedPermissions) }),
    )

    /** Makes the calls that follow those of the app [name], as when another app writes. */
    fun actAs(name: String) {
        packageName = name
        fake.setPackageName(name)
    }

    private val otherRecords = LinkedHashMap<String, Record>()
    private var otherIds = 0

    override val features = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int) =
            if (feature in availableFeatures) HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
            else HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
    }

    private fun known(type: KClass<out Record>) = type in RECORDS_CLASS_NAME_MAP

    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse {
        val ids = fake.insertRecords(records.filter { known(it::class) }).recordIdsList.iterator()
        return InsertRecordsResponse(records.map { record ->
            if (known(record::class)) ids.next() else "other-${++otherIds}".also { otherRecords[it] = withId(record, it) }
        })
    }

    private fun withId(record: Record, id: String): Record = when (record) {
        is ActivityIntensityRecord -> ActivityIntensityRecord(
            record.startTime, record.startZoneOffset, record.endTime, record.endZoneOffset,
            record.metadata.populatedWithTestValues(id, DataOrigin(packageName)), record.activityIntensityType,
        )
        else -> record
    }

    /** The fake would look the id up as a client record id, and fail with a NullPointerException. */
    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> {
        val record = stored(recordType, TimeRangeFilter(), emptySet()).find { it.metadata.id == recordId } ?: throw RemoteException("No records")
        @Suppress("UNCHECKED_CAST")
        return ReadRecordResponse(record as T)
    }

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val records = stored(request.recordType, request.timeRangeFilter, request.dataOriginFilter).sortedBy(::timeOf)
            .let { if (request.ascendingOrder) it else it.reversed() }
        val from = request.pageToken?.toInt() ?: 0
        val to = minOf(records.size, from + request.pageSize)
        @Suppress("UNCHECKED_CAST")
        return ReadRecordsResponse(records.subList(from, to) as List<T>, if (to < records.size) to.toString() else null)
    }

    override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) {
        if (known(recordType)) return fake.deleteRecords(recordType, recordIdsList, clientRecordIdsList)
        otherRecords.values.removeIf { recordType.isInstance(it) && (it.metadata.id in recordIdsList || it.metadata.clientRecordId in clientRecordIdsList) }
    }

    /** This app's records of the type in the range, chosen as reads choose them. */
    override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) =
        deleteRecords(recordType, stored(recordType, timeRangeFilter, setOf(DataOrigin(packageName))).map { it.metadata.id }, emptyList())

    /**
     * Records of the type from the origins (any when none is given) whose time, or start time,
     * is in the filter's range, as the platform reads them; the fake would also drop interval
     * records that end after the range.
     */
    private suspend fun stored(type: KClass<out Record>, filter: TimeRangeFilter, origins: Set<DataOrigin>): List<Record> {
        val records = ArrayList<Record>()
        if (known(type)) {
            var token: String? = null
            do {
                val page = fake.readRecords(ReadRecordsRequest(type, TimeRangeFilter.between(Instant.MIN, Instant.MAX), emptySet(), true, 5000, token))
                records += page.records
                token = page.pageToken
            } while (token != null)
        } else {
            records += otherRecords.values.filter { type.isInstance(it) }
        }
        return records.filter {
            (origins.isEmpty() || it.metadata.dataOrigin in origins) &&
                filter.startTime?.let { start -> timeOf(it) < start } != true && filter.endTime?.let { end -> timeOf(it) >= end } != true
        }
    }

    // The library keeps its record kinds (instantaneous, interval, series) internal, so their
    // members are read by name.
    private fun timeOf(record: Record) = (record.propertyOrNull("time") ?: record.property("startTime")) as Instant

    override suspend fun aggregate(request: AggregateRequest): AggregationResult {
        val filter = request.internal<TimeRangeFilter>("TimeRangeFilter")
        return aggregate(recordsOf(request.internal("Metrics"), request.internal("DataOriginFilter")), filter.startTime!!, filter.endTime!!)
    }

    /** Buckets of the slicer's length from the filter's start; as on a device, a bucket without data is left out. */
    override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration> {
        val filter = request.internal<TimeRangeFilter>("TimeRangeFilter")
        val slicer = request.internal<Duration>("TimeRangeSlicer")
        val records = recordsOf(request.internal("Metrics"), request.internal("DataOriginFilter"))
        val buckets = ArrayList<AggregationResultGroupedByDuration>()
        var start = filter.startTime!!
        while (start < filter.endTime) {
            val end = minOf(start + slicer, filter.endTime!!)
            val result = aggregate(records, start, end)
            if (result.dataOrigins.isNotEmpty()) buckets += AggregationResultGroupedByDuration(result, start, end, ZoneOffset.UTC)
            start = end
        }
        return buckets
    }

    private suspend fun recordsOf(metrics: Set<AggregateMetric<*>>, origins: Set<DataOrigin>) = metrics.associateWith {
        stored(RECORDS_TYPE_NAME_MAP.getValue(it.internal("DataTypeName")), TimeRangeFilter(), origins)
    }

    /**
     * Each metric over [start, end): series samples, instantaneous records and interval records by
     * their time or start time; durations as the part of each interval inside the range.
     */
    private fun aggregate(metrics: Map<AggregateMetric<*>, List<Record>>, start: Instant, end: Instant): AggregationResult {
        val values = HashMap<AggregateMetric<Any>, Any>()
        val origins = HashSet<DataOrigin>()
        for ((metric, records) in metrics) {
            val type = metric.internal<Enum<*>>("AggregationType").name
            // Heart-rate metrics name their field "bpm"; the samples call it beatsPerMinute.
            val field = metric.internal<String?>("AggregationField").let { if (it == "bpm") "beatsPerMinute" else it }
            val amounts = ArrayList<Double>()
            fun add(item: Any) = amounts.add(if (type == "COUNT") 1.0 else amount(item.property(field!!)))
            for (record in records) {
                val before = amounts.size
                val samples = record.propertyOrNull("samples") as List<*>?
                if (type == "DURATION") {
                    val overlap = Duration.between(maxOf(start, record.property("startTime") as Instant), minOf(end, record.property("endTime") as Instant))
                    if (!overlap.isNegative && !overlap.isZero) amounts += overlap.toMillis().toDouble()
                } else if (samples != null) {
                    samples.forEach { if (within(it!!.property("time") as Instant, start, end)) add(it) }
                } else if (within(timeOf(record), start, end)) {
                    add(record)
                }
                if (amounts.size > before) origins += record.metadata.dataOrigin
            }
            if (amounts.isEmpty()) continue
            val value = when (type) {
                "AVERAGE" -> amounts.average()
                "MINIMUM" -> amounts.min()
                "MAXIMUM" -> amounts.max()
                else -> amounts.sum()
            }
            val converter = metric.internal<(Any) -> Any>("Converter")
            @Suppress("UNCHECKED_CAST")
            values[metric as AggregateMetric<Any>] =
                if (fromLong.isInstance(converter)) converter(value.toLong())
                else converter(value / amount(converter(1.0)))
        }
        return aggregationResultOf(origins, values)
    }

    private fun within(time: Instant, start: Instant, end: Instant) = time >= start && time < end

    private val fromLong = Class.forName("androidx.health.connect.client.aggregate.AggregateMetric\$Converter\$FromLong")

    private fun Any.property(name: String): Any = propertyOrNull(name) ?: error("no " + name + " on " + javaClass)

    private fun Any.propertyOrNull(name: String): Any? =
        javaClass.methods.find { it.name == "get" + name.replaceFirstChar(Char::uppercaseChar) && it.parameterCount == 0 }?.invoke(this)

    /**
     * A number, or a unit (Length, Energy, Mass...) in the first of its units by name: divided by
     * the same for one of the metric's unit, it gives the value in the metric's unit.
     */
    private fun amount(value: Any): Double = (value as? Number)?.toDouble()
        ?: value.javaClass.methods.filter { it.returnType == Double::class.javaPrimitiveType && it.parameterCount == 0 }.minBy { it.name }.invoke(value) as Double

    // The requests and metrics keep these fields internal to the library.
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.internal(name: String): T = javaClass.getMethod("get$name\$connect_client_release").invoke(this) as T
}
