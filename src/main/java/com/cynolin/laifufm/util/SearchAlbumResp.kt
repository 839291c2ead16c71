/*
 * Groups SearchAlbum results under a title and an icon string.
 */
package com.cynolin.laifufm.util

class SearchAlbumResp(
        val title: String,
        val icon: String,
        val albums: List<SearchAlbum>,
)
