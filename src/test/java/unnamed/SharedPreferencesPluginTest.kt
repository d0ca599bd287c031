/*
 * Drives SharedPreferencesHandler as the Dart side would, by sending argument lists on its pigeon
 * channels through a StandInMessenger. A successful call replies a one-element list, and an error
 * replies a list that starts with the exception's class name. The legacy API stores prefixed keys
 * and filters reads by prefix and an optional allow list. The async API uses bare keys, and its
 * values are then checked in the DataStore file by reading it with
 * ProfileInstallerImpl.readPreferences.
 */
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
import java.io.File
import java.io.FileInputStream

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesPluginTest {
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh messenger and a fresh
     * handler.
     */
    private val messenger = StandInMessenger()

    /**
     * The channel name is "dev.flutter.pigeon.shared_preferences_android." followed by the API and
     * method names. The arguments go as one list, and the reply is cast to List.
     */
    private fun call(api: String, method: String, vararg args: Any?) =
        messenger.send("dev.flutter.pigeon.shared_preferences_android.$api.$method", listOf(*args)) as List<*>

    /**
     * Each async call carries one trailing options list, [null, true], after its own arguments.
     */
    private fun async(method: String, vararg args: Any?) = call("SharedPreferencesAsyncApi", method, *args, listOf(null, true))

    private fun legacy(method: String, vararg args: Any?) = call("SharedPreferencesApi", method, *args)

    @Before
    fun attach() {
        // Attaching registers the handler's channels on the messenger. Without it, send replies
        // NOT_IMPLEMENTED and the cast in call fails.
        SharedPreferencesHandler().onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
    }

    @Test
    fun sharedPreferencesApiStoresValuesAndReadsThemBackByPrefix() {
        val json = "$LIST_PREFIX![\"x\"]"
        // A setter that succeeds replies a list holding only null.
        assertEquals(listOf(null), legacy("setBool", "flutter.b", true))
        legacy("setString", "flutter.s", "text")
        legacy("setInt", "flutter.i", 3)
        legacy("setDouble", "flutter.d", 1.5)
        legacy("setEncodedStringList", "flutter.j", json)
        legacy("setDeprecatedStringList", "flutter.l", arrayListOf("a", "b"))
        legacy("setString", "other.s", "kept")
        // The int 3 reads back as a Long (3L). The encoded list stays as its string, the
        // deprecated list comes back as a list, and "other.s" is left out by the prefix.
        val all = mapOf("flutter.b" to true, "flutter.s" to "text", "flutter.i" to 3L, "flutter.d" to 1.5, "flutter.j" to json, "flutter.l" to listOf("a", "b"))
        assertEquals(listOf(all), legacy("getAll", "flutter.", null))
        // The allow list only narrows the prefixed keys: "other.s" is listed but still excluded
        // for lacking the prefix.
        assertEquals(listOf(mapOf("flutter.b" to true)), legacy("getAll", "flutter.", listOf("flutter.b", "other.s")))

        // A string that would read back as a list or a double is refused.
        val refused = legacy("setString", "flutter.x", DOUBLE_PREFIX + "1")
        // The error reply's first element is the exception's simple class name, and its second is
        // the message.
        assertEquals("IllegalArgumentException", refused[0])
        assertTrue((refused[1] as String).endsWith("clashes with special identifier prefixes"))

        legacy("remove", "flutter.s")
        // Only "flutter.b" is removed, because "other.s" fails the prefix even though it is
        // listed.
        legacy("clear", "flutter.", listOf("flutter.b", "other.s"))
        assertEquals(setOf("flutter.i", "flutter.d", "flutter.j", "flutter.l"), (legacy("getAll", "flutter.", null)[0] as Map<*, *>).keys)
        legacy("clear", "flutter.", null)
        // An empty prefix matches every key, which shows that both clears left "other.s" in place.
        assertEquals(listOf(mapOf("other.s" to "kept")), legacy("getAll", "", null))
    }

    @Test
    fun asyncApiReadsTheStoreAndKeepsItsValuesInTheFile() {
        val json = "$LIST_PREFIX![\"x\"]"
        assertEquals(listOf(null), async("setBool", "b", true))
        async("setString", "s", "text")
        async("setInt", "i", 3)
        async("setDouble", "d", 1.5)
        async("setEncodedStringList", "j", json)
        async("setDeprecatedStringList", "l", arrayListOf("a", "b"))
        assertEquals(listOf(listOf(true), listOf("text"), listOf(3L), listOf(1.5)),
            listOf(async("getBool", "b"), async("getString", "s"), async("getInt", "i"), async("getDouble", "d")))
        assertEquals(listOf(listOf("a", "b")), async("getStringList", "l"))
        // A missing key replies [null] rather than an error.
        assertEquals(listOf(null), async("getStringList", "missing"))
        // The lookup tells how the stored text starts; only a JSON-encoded list comes back as text.
        assertEquals(listOf(listOf(json, 1)), async("getPlatformEncodedStringList", "j"))
        // The list stored by setDeprecatedStringList gives 0 with no text, and a plain string
        // gives 2. A missing key gives null instead of a pair.
        assertEquals(listOf(listOf(null, 0)), async("getPlatformEncodedStringList", "l"))
        assertEquals(listOf(listOf(null, 2)), async("getPlatformEncodedStringList", "s"))
        assertEquals(listOf(null), async("getPlatformEncodedStringList", "missing"))

        // Only the listed keys that exist come back, so "x" is dropped.
        assertEquals(listOf(listOf("b", "s")), async("getKeys", listOf("b", "s", "x")))
        assertEquals(listOf(mapOf("b" to true, "d" to 1.5, "l" to listOf("a", "b"))), async("getAll", listOf("b", "d", "l")))
        // Clearing with an allow list removes just "b" and "i".
        async("clear", listOf("b", "i"))
        // A null allow list returns every key. The keys are compared as a set because their order
        // is not asserted.
        assertEquals(setOf("s", "d", "j", "l"), (async("getKeys", null)[0] as List<*>).toSet())

        // The values are in the store's file, in the preferences proto.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "datastore/FlutterSharedPreferences.preferences_pb")
        // The DataStore file is read directly, past the plugin, so this checks what was actually
        // persisted.
        val stored = FileInputStream(file).use { ProfileInstallerImpl.readPreferences(it) }
        assertEquals("text", stored[PreferenceKey<String>("s")])
        // Four entries remain, the same keys that getKeys reported after the clear.
        assertEquals(4, stored.asMap().size)
    }
}
