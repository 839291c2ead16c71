package com.cynolin.laifufm.util

import keep.KeepInstances

/**
 * With no values given, this is an empty page: no hits and nextId 0.
 */
@KeepInstances
data class AlbumResultObj(
    val hits: List<AlbumObj> = emptyList(),
    val nextId: Int = 0
)
