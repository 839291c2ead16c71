package app.playlist

import com.google.gson.JsonElement

object JsonUtils {
    /** A JSON string or number as text, any other value as its JSON, and JSON null as null. */
    fun toStringOrNull(element: JsonElement?): String? = when {
        element == null || element.isJsonNull -> null
        element.isJsonPrimitive -> element.asString
        else -> element.toString()
    }
}
