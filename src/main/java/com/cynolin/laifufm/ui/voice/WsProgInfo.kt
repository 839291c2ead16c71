package com.cynolin.laifufm.ui.voice

/**
 * Holds album and stream-program details. All nine fields are non-null with no defaults, so each
 * must be supplied.
 */
data class WsProgInfo(val albumCover: String,
                      val albumCoverThumbnail: String,
                      val albumId: Long, val albumName: String,
                      val createId: String,
                      val openingAsideUrl: List<String>,
                      val streamProgramId: Long, val titlePlaceholder: String, val isPublic: Boolean)
