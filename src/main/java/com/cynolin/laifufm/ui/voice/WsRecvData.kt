package com.cynolin.laifufm.ui.voice

import app.ui.SubtitleEntry
import com.google.gson.JsonElement

/**
 * Implements SubtitleEntry; value and metadata stay raw JSON for the caller to interpret.
 */
data class WsRecvData constructor(val action: String, val value: JsonElement, val tips: String?, val remain: Long?,
    val waitTimeMs: Long?, val isPartial: Boolean? = null, val metadata: JsonElement? = null,
                       val chatResponse: CreateChatResponse? = null,
                          override val textCn: String? = null, override val textEn: String? = null, override val speakerName: String? = null,
                          override val speakerId: Long? = null, override val start: Long? = null):SubtitleEntry
