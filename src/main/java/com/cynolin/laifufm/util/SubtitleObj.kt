/*
 * One subtitle sentence with its start time, speaker and optional English text.
 */
package com.cynolin.laifufm.util

/**
 * 字幕内容
 */
class SubtitleObj(
    val textCn: String,
    val textEn: String?,
    val speakerName: String?,
    val speakerId: Long?,
    val start: Long,
) {
    /**
     * English text that is null or only whitespace counts as absent.
     */
    fun isEn(): Boolean {
        return !textEn.isNullOrBlank()
    }
}
