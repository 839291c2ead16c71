/*
 * Holds a titled group of albums with a hasMore flag; items may be null.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class DiscoverAlbumSection(
    val title: String,
    val hasMore: Boolean,
    val items: List<AlbumObj>?
)
