/*
 * Reads an id or a name from a JSON element that is either an object or a bare primitive. Any
 * other kind of element gives an empty string.
 */
package app.ui

import com.cynolin.laifufm.util.TipsItem
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal fun JsonElement.extractId(): String = when (this) {
  is JsonObject -> this["id"].asInt.toString()
  is JsonPrimitive -> this.asString
  else -> ""
}

internal fun JsonElement.extractName(): String = when (this) {
  is JsonObject -> this["name"].asString
  is JsonPrimitive -> this.asString
  else -> ""
}

/** 取出 NewYearBanner 对应的提示数据。 */
internal fun Map<String, Any>.findNewYearBannerTip(): TipsItem? =
  this[TipKind.NewYearBanner.str] as TipsItem?
