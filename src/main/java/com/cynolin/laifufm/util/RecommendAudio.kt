/*
 * Describes one audio item: hlsUrl and url, integer duration and speakers, optional deepdiveId.
 */
package com.cynolin.laifufm.util

class RecommendAudio(
        val hlsUrl: String,
        val url: String,
        val duration: Int,
        val speakers: List<Int>,
        val deepdiveId: String?,
)
