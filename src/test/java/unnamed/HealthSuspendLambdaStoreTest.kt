/*
 * Runs HealthSuspendLambda in several task modes, each picked by the last constructor number. Mode
 * 1 collects a flow into a FlowCollector, mode 3 applies a PreferencesTransaction to a store, and
 * mode 9 forwards WindowLayoutInfo values to a producer scope. The single-argument form emits the
 * store's data into the enclosing flow.
 */
package unnamed

import android.app.Activity
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HealthSuspendLambdaStoreTest {
    @Test
    fun flowAndStoreTasksCollectEmitAndUpdate() = runBlocking {
        // Task 1: the flow is collected through a channel that a producer of the scope fills.
        val seen = ArrayList<Any?>()
        // coroutineScope waits for the producer the task starts, so all three values are seen
        // before the check.
        coroutineScope { HealthSuspendLambda(FlowCollector<Any?> { seen.add(it) }, flowOf(1, 2, 3), 1).invoke(this) }
        assertEquals(listOf<Any?>(1, 2, 3), seen)

        // Task 3 updates the store with a transform; task 2 emits the store's data.
        val store = AsyncPreferencesStore(RuntimeEnvironment.getApplication()).store
        val key = PreferenceKey<String>("name")
        val transform = PreferencesTransaction(PreferencesTransaction({ it.put(key, "Ada") }, 1), 0)
        val updated = HealthSuspendLambda(null, store, transform, 3).invoke(this) as PreferencesSnapshot
        assertEquals("Ada", updated[key])
        // The emitted snapshot equals the one the update returned, so the update was stored.
        val emitted = flow<Any?> { HealthSuspendLambda(store).invoke(this) }.first() as PreferencesSnapshot
        assertEquals(updated, emitted)
    }

    @Test
    fun windowTaskForwardsLayoutInfosToTheProducer() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val infos = listOf(WindowLayoutInfo(emptyList()), WindowLayoutInfo(emptyList()))
        val tracker = object : WindowInfoTracker {
            override fun windowLayoutInfo(activity: Activity) = flowOf(*infos.toTypedArray())
        }
        // toList ends once the task returns and the producer closes, giving both infos in order.
        assertEquals(infos, produce<Any?> { HealthSuspendLambda(tracker, activity, 9).invoke(this) }.toList())
    }
}
