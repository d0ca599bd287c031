package unnamed

import org.json.JSONObject

/** Turns a value into its JSON form, as Flutter's JSONUtil.wrap does: maps, lists and arrays become JSONObject and JSONArray. */
object JsonConverter {
    fun toJsonValue(value: Any?): Any? = JSONObject.wrap(value)
}
