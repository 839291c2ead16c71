package com.cynolin.laifufm.util

import keep.KeepInstances

/**
 * Only albumId is non-null with no default; subscribed defaults to false.
 */
@KeepInstances
data class AlbumObj(
    val albumId: Int,
    val albumName: String?,
    val albumIntro: String?,
    val subscribed: Boolean = false,
    val albumCover: String?,
    val albumCoverThumbnail: String?,
    val highlightsV2: Map<String, HighLightInfo>?
)
