package unnamed

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.StandInMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesPluginTest {
    private val messenger = StandInMessenger()

    private fun call(api: String, method: String, vararg args: Any?) =
        messenger.send("dev.flutter.pigeon.shared_preferences_android.$api.$method", listOf(*args)) as List<*>

    private fun legacy(method: String, vararg args: Any?) = call("SharedPreferencesApi", method, *args)

    @Before
    fun attach() {
        SharedPreferencesHandler().onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
    }

    @Test
    fun sharedPreferencesApiStoresValuesAndReadsThemBackByPrefix() {
        val json = "$LIST_PREFIX![\"x\"]"
        assertEquals(listOf(null), legacy("setBool", "flutter.b", true))
        legacy("setString", "flutter.s", "text")
        legacy("setInt", "flutter.i", 3)
        legacy("setDouble", "flutter.d", 1.5)
        legacy("setEncodedStringList", "flutter.j", json)
        legacy("setDeprecatedStringList", "flutter.l", arrayListOf("a", "b"))
        legacy("setString", "other.s", "kept")
        val all = mapOf("flutter.b" to true, "flutter.s" to "text", "flutter.i" to 3L, "flutter.d" to 1.5, "flutter.j" to json, "flutter.l" to listOf("a", "b"))
        assertEquals(listOf(all), legacy("getAll", "flutter.", null))
        assertEquals(listOf(mapOf("flutter.b" to true)), legacy("getAll", "flutter.", listOf("flutter.b", "other.s")))

        // A string that would read back as a list or a double is refused.
        val refused = legacy("setString", "flutter.x", DOUBLE_PREFIX + "1")
        assertEquals("IllegalArgumentException", refused[0])
        assertTrue((refused[1] as String).endsWith("clashes with special identifier prefixes"))

        legacy("remove", "flutter.s")
        legacy("clear", "flutter.", listOf("flutter.b", "other.s"))
        assertEquals(setOf("flutter.i", "flutter.d", "flutter.j", "flutter.l"), (legacy("getAll", "flutter.", null)[0] as Map<*, *>).keys)
        legacy("clear", "flutter.", null)
        assertEquals(listOf(mapOf("other.s" to "kept")), legacy("getAll", "", null))
    }
}
