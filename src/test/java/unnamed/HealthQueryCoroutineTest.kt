/*
 * Checks PlatformHealthService, which turns Health Connect client requests into
 * android.health.connect platform requests on FakeHealthConnectManager. The fake keeps each
 * request it receives, so tests inspect fake.requests in call order to see what was sent. Three
 * steps records of ten minutes each start one hour apart with counts 10, 11 and 12; the first two
 * come from app.a and the third from app.b.
 */
package unnamed

import android.health.connect.AggregateRecordsRequest
import android.health.connect.FakeHealthConnectManager
import android.health.connect.RecordIdFilter
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import androidx.health.connect.client.feature.ExperimentalMindfulnessSessionApi
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.health.connect.datatypes.StepsRecord as PlatformSteps
import androidx.health.connect.client.records.metadata.DataOrigin as AppDataOrigin

@RunWith(RobolectricTestRunner::class)
class HealthQueryCoroutineTest {
    private val fake = FakeHealthConnectManager(RuntimeEnvironment.getApplication())
    /**
     * The executor runs each task at once on the submitting thread.
     */
    private val dispatcher = PlatformHealthService(fake, Executor { it.run() })
    private val start = Instant.parse("2024-05-01T00:00:00Z")
    private val range = TimeRangeFilter.between(start, start.plus(Duration.ofHours(3)))

    init {
        for ((i, origin) in listOf("app.a", "app.a", "app.b").withIndex()) {
            val metadata = Metadata.Builder().setId("id$i").setClientRecordId("client$i")
                .setDataOrigin(DataOrigin.Builder().setPackageName(origin).build()).build()
            val recordStart = start.plus(Duration.ofHours(i.toLong()))
            fake.records += PlatformSteps.Builder(metadata, recordStart, recordStart.plusSeconds(600), 10L + i).build()
        }
    }

    @Test
    fun aggregatesSendTheOriginsAndOnlyPlatformMetrics() = runBlocking {
        // Only app.a's records count, 10 + 11 = 21, and the unsupported metric is dropped instead
        // of failing the call.
        assertEquals(21L, dispatcher.aggregate(AggregateQuery(setOf(StepsRecord.COUNT_TOTAL, UNSUPPORTED), range, setOf(AppDataOrigin("app.a")))).get(STEPS))
        val sent = fake.requests[0] as AggregateRecordsRequest<*>
        // The platform request carries only the steps total, with the app.a origin.
        assertEquals(setOf(PlatformSteps.STEPS_COUNT_TOTAL), sent.aggregationTypes)
        assertEquals(listOf("app.a"), sent.dataOriginsFilters.map { it.packageName })
        val buckets = dispatcher.aggregateByDuration(AggregateByDurationRequest(setOf(StepsRecord.COUNT_TOTAL, UNSUPPORTED), range, Duration.ofHours(1)))
        // One-hour buckets over the three-hour range hold one record each, and with no origin
        // filter all three counts appear.
        assertEquals(listOf(10L, 11L, 12L), buckets.map { it.get(STEPS) })
        assertEquals(setOf(PlatformSteps.STEPS_COUNT_TOTAL), (fake.requests[1] as AggregateRecordsRequest<*>).aggregationTypes)
    }

    @Test
    fun changeTokenAndPagesCarryTheRequest() = runBlocking {
        // The token request carries the platform record class and the app.b origin.
        assertEquals("1", dispatcher.changeLogToken(ChangesTokenRequest(setOf(StepsRecord::class), setOf(AppDataOrigin("app.b")))).token)
        val tokenRequest = fake.requests[0] as ChangeLogTokenRequest
        assertEquals(listOf(PlatformSteps::class.java, "app.b"), listOf(tokenRequest.recordTypes.single(), tokenRequest.dataOriginFilters.single().packageName))
        val first = dispatcher.readPage(ReadRecordsRequest(StepsRecord::class, range, setOf(AppDataOrigin("app.a")), ascendingOrder = false, pageSize = 1))
        // Descending order with page size 1 gives the later app.a record, id1, first.
        assertEquals(listOf("id1"), first.records.map { it.metadata.id })
        val sent = fake.requests[1] as ReadRecordsRequestUsingFilters<*>
        // A request with no page token sends -1.
        assertEquals(listOf(false, 1, -1L, "app.a"), listOf(sent.isAscending, sent.pageSize, sent.pageToken, sent.dataOrigins.single().packageName))
        // The returned token text goes back in and arrives at the platform as the number 1.
        dispatcher.readPage(ReadRecordsRequest(StepsRecord::class, range, pageSize = 1, pageToken = first.nextPageToken.toString()))
        assertEquals(1L, (fake.requests[2] as ReadRecordsRequestUsingFilters<*>).pageToken)
    }

    @Test
    fun deleteSendsIdsAndClientIdsInOneCall() = runBlocking {
        // Ids and client ids are deleted together in one platform call.
        DeleteHealthRecordsJob(dispatcher, listOf("id0"), listOf("client2"), StepsRecord::class).invokeSuspend()
        // id0 matches by id and client2 by client id, which belongs to id2, leaving only id1.
        assertEquals(listOf("id1"), fake.records.map { it.metadata.id })
        val filters = fake.requests.single() as List<RecordIdFilter>
        // The filters list ids first, then client ids, and each filter sets one field while the
        // other stays null.
        assertEquals(listOf("id0", null, null, "client2"), filters.map { it.id } + filters.map { it.clientRecordId })
    }

    private companion object {
        // Not in AggregationTypeMappings.
        @OptIn(ExperimentalMindfulnessSessionApi::class)
        val UNSUPPORTED = MindfulnessSessionRecord.MINDFULNESS_DURATION_TOTAL
        /**
         * Cast so the typed get calls on aggregation results accept it.
         */
        val STEPS = PlatformSteps.STEPS_COUNT_TOTAL as AggregationType<Any>
    }
}
