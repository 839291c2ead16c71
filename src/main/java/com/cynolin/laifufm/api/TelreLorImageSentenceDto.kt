/*
 * One timed sentence with start and duration, required text_cn, and optional text_en, speaker_name
 * and speaker_id, each mapped to snake_case JSON keys.
 */
package com.cynolin.laifufm.api

import com.google.gson.annotations.SerializedName

data class TelreLorImageSentenceDto(
    val start: Long,
    val duration: Long,
    @SerializedName("text_cn")
    val textCn: String,
    @SerializedName("text_en")
    val textEn: String?,
    @SerializedName("speaker_name")
    val speakerName: String?,
    @SerializedName("speaker_id")
    val speakerId: Long?
)
