/*
 * Reads one string preference through the store and interprets it as a string list. With kind 0 it
 * decodes a platform-encoded value into a mutable list. With any other kind it only reports which
 * encoding the stored value uses.
 */
package unnamed

import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions
import io.flutter.plugins.sharedpreferences.StringListLookupResultType
import io.flutter.plugins.sharedpreferences.StringListResult

class StringListLookup(
    private val store: AsyncPreferencesStore,
    private val key: String,
    private val options: SharedPreferencesPigeonOptions,
    private val kind: Int
) : suspend (Any?) -> Any? {

    override suspend fun invoke(scope: Any?): Any? = store.getString(
        key,
        options
    ).let { value ->
        when (kind) {
            // Decodes a platform-encoded list, keeping only its strings.
            0 -> {
                // The prefix followed by "!" is excluded first because such a value also starts
                // with the bare prefix. Only the bare-prefix form is decoded with listCodec.
                // Elements that are not strings are dropped, and a missing or non-matching value
                // gives null.
                if (value != null
                    && !value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!")
                    && value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu")) {
                    (transformPref(
                        value,
                        store.listCodec
                    ) as List<*>?)?.filterIsInstance<String>()?.toMutableList()
                } else null
            }
            // Reports how the stored value is encoded.
            else -> {
                value?.run {
                    when {
                        // This check must come before the bare-prefix check, since every "!" value
                        // would otherwise be reported as platform-encoded; only this case returns
                        // the raw stored string.
                        startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!") -> {
                            StringListResult(
                                this,
                                StringListLookupResultType.JSON_ENCODED
                            )
                        }
                        startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") -> {
                            // A platform-encoded list is reported without its contents; kind 0 is
                            // the path that decodes it.
                            StringListResult(
                                null,
                                StringListLookupResultType.PLATFORM_ENCODED
                            )
                        }
                        else -> {
                            // Any non-null string without the prefix lands here, while an absent
                            // value makes the whole result null.
                            StringListResult(
                                null,
                                StringListLookupResultType.UNEXPECTED_STRING
                            )
                        }
                    }

                }
            }
        }
    }
}
