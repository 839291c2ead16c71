/*
 * Holds a page of album hits and a nextId, which default to empty and zero.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
data class AlbumResultObj(
    val hits: List<AlbumObj> = emptyList(),
    val nextId: Int = 0
)
