/*
 * Describes one album search result with id, name, cover thumbnail and description.
 */
package com.cynolin.laifufm.util

class SearchAlbum(
        val id: Long,
        val albumName: String,
        val albumCoverThumbnail: String,
        val description: String,
)
