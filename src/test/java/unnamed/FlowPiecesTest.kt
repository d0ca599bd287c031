/*
 * Exercises the flow and store pieces on small in-memory inputs: the conditional step, the
 * keyed-value and adapter collectors, the transaction wrapper, scope shutdown, and collectResults
 * with its pending initializer actions. FixedStateStore gives every snapshot the same data and
 * version, along with the data's hash code. Each test runs its coroutines under runBlocking. A
 * failure expected inside a coroutine is asserted by wrapping a nested runBlocking in
 * assertThrows.
 */
package unnamed

import java.io.Closeable
import java.io.IOException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** A store whose data and version are fixed. */
class FixedStateStore(private val data: Any?, private val version: Int) : StateStore {
    /**
     * The hash comes from Kotlin's nullable hashCode, which gives 0 for null data.
     */
    override suspend fun snapshot(locked: Boolean) = StateSnapshot(data, data.hashCode(), version)

    override fun versionSource() = object : VersionSource {
        override suspend fun current() = version
    }
}

class FlowPiecesTest {
    @Test
    fun conditionalStepStopsTheCollectionWhenTheActionRefusesAValue() {
        val seen = ArrayList<Int>()
        val step = ConditionalStep<Int>({ it < 3 }, FlowCollector { seen.add(it) })
        // The action refuses 3, so the step throws its own exception with itself as owner. Neither
        // 3 nor 4 reaches the downstream collector.
        val aborted = assertThrows(ConditionalStepException::class.java) { runBlocking { flowOf(1, 2, 3, 4).collect(step) } }
        assertSame(step, aborted.owner)
        assertEquals(listOf(1, 2), seen)
    }

    @Test
    fun keyedValueStepAndAdapterEmitWhatTheSnapshotHolds() = runBlocking {
        val prefs = PreferencesSnapshot(false)
        prefs.put(PreferenceKey("name"), "Ada")
        val key = PreferenceKey<String>("name")
        // The key stored and the key looked up are separate instances with the same name, so this
        // expects keys to be equal by name.
        assertEquals("Ada", flow { flowOf(prefs).collect(KeyedValueStep(this, key)) }.first())
        assertNull(flow { flowOf(prefs).collect(KeyedValueStep(this, PreferenceKey<String>("age"))) }.first())
        // Mode 1 emits the snapshot's set of keys, which here holds only name.
        assertEquals(setOf(key), flow { flowOf(prefs).collect(FlowCollectorAdapter(this, 1)) }.first())
        // Mode 0: a read state passes on its data, a failed one rethrows its cause, others are illegal.
        assertEquals("data", flow { flowOf(StateSnapshot("data", 0, 1)).collect(FlowCollectorAdapter(this, 0)) }.first())
        val cause = IOException("unreadable")
        assertSame(cause, assertThrows(IOException::class.java) {
            // Mode 0 rethrows the failure's own cause as the same instance, not a wrapper.
            runBlocking { flowOf(ThrowableResult(cause)).collect(FlowCollectorAdapter(FlowCollector {}, 0)) }
        })
        assertThrows(IllegalStateException::class.java) {
            runBlocking { flowOf(object : StoreState(0) {}).collect(FlowCollectorAdapter(FlowCollector {}, 0)) }
        }
        Unit
    }

    @Test
    fun transactionWrapperRunsItsHandlerOnCompletionAndOnFailure() = runBlocking {
        var closes = 0
        val handler = ScopeShutdown(Closeable { closes++ })
        // The handler runs once when the wrapped flow completes normally and again when it fails.
        // The failure still reaches the collector with its message unchanged.
        assertEquals(listOf<Any?>(1, 2), TransactionWrapper(flowOf(1, 2), handler).toList())
        assertEquals(1, closes)
        val failing = TransactionWrapper(flow { emit(1); throw IOException("broken") }, handler)
        assertEquals("broken", assertThrows(IOException::class.java) { runBlocking { failing.collect {} } }.message)
        assertEquals(2, closes)
    }

    @Test
    fun scopeShutdownClosesOnceAndRefusesAClosedScope() = runBlocking {
        val scope = ClosableScope(EmptyCoroutineContext)
        // The first shutdown returns Unit and marks the scope closed, and a second one on the same
        // scope throws.
        assertEquals(Unit, ScopeShutdown().invoke(scope, null))
        assertTrue(scope.closed.get())
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { ScopeShutdown().invoke(scope, null) } }
        assertEquals("This scope has already been closed.", refused.message)
    }

    @Test
    fun collectResultsRunsThePendingActionsOnce() = runBlocking {
        val producers = ArrayList<StoreInitializer>()
        // Each action records its initializer and appends a plus sign, so two actions on data give
        // data++.
        val append: suspend (StoreInitializer) -> Unit = { producer -> producers.add(producer); producer.produce { "$it+" } }
        val pending = PendingActions(listOf(append, append))
        val store = FixedStateStore("data", 7)
        val first = collectResults(store, pending)
        assertEquals("data++", first.state)
        assertEquals(7, first.version)
        // The first run clears the pending actions to null, so a second collectResults returns the
        // store's data unchanged.
        assertNull(pending.actions)
        assertEquals("data", collectResults(store, pending).state)
        // Once initialization is complete, the producer refuses further updates.
        assertThrows(IllegalStateException::class.java) { runBlocking { producers[0].produce { it } } }
        Unit
    }
}
