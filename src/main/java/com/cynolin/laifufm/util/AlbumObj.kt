/*
 * Data class for one album: id, name, intro, cover images, a subscribed flag that defaults to
 * false, and an optional map of HighLightInfo.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
data class AlbumObj(
    val albumId: Int,
    val albumName: String?,
    val albumIntro: String?,
    val subscribed: Boolean = false,
    val albumCover: String?,
    val albumCoverThumbnail: String?,
    val highlightsV2: Map<String, HighLightInfo>?
)
