package com.cynolin.laifufm.util

/**
 * 搜索接口返回
 */
data class SearchResponse (
    val album: AlbumResultObj? = null,
    val program: ProgramResultObj? = null,
)
