package com.cynolin.laifufm.ui.voice

import app.ui.SubtitleEntry
import com.google.gson.JsonElement

/**
 * Implements SubtitleEntry; value and metadata stay raw JSON for the caller to interpret.
 */
data class WsRecvData constructor(val action: String, val value: JsonElement, val tips: String?, val remain: Long?,
    val waitTimeMs: Long?, val isPartial: Boolean? = null, val metadata: JsonElement? = null,
                       val chatResponse: CreateChatResponse? = null,
                          @get:JvmName("textCnValue") val textCn: String? = null, @get:JvmName("textEnValue") val textEn: String? = null, @get:JvmName("speakerNameValue") val speakerName: String? = null,
                          @get:JvmName("speakerIdValue") val speakerId: Long? = null, @get:JvmName("startValue") val start: Long? = null):SubtitleEntry {
    // SubtitleEntry is a Java interface, whose getters a Kotlin property cannot override.
    override fun getTextCn() = textCn
    override fun getTextEn() = textEn
    override fun getSpeakerName() = speakerName
    override fun getSpeakerId() = speakerId
    override fun getStart() = start
}
