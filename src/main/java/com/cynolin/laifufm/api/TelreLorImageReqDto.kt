/*
 * Request body naming a program by program_id, plus the sentences to render.
 */
package com.cynolin.laifufm.api

import com.google.gson.annotations.SerializedName

data class TelreLorImageReqDto(
    @SerializedName("program_id")
    val programId: Long,
    val sentences: List<TelreLorImageSentenceDto>
)
