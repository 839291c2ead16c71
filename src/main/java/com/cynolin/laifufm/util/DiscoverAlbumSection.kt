package com.cynolin.laifufm.util

import keep.KeepInstances

/**
 * items is nullable, unlike title and hasMore, which are required.
 */
@KeepInstances
class DiscoverAlbumSection(
    val title: String,
    val hasMore: Boolean,
    val items: List<AlbumObj>?
)
