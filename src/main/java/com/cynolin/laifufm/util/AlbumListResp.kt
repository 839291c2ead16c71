/*
 * Holds a list of AlbumInfo, which is empty when none is supplied.
 */
package com.cynolin.laifufm.util

data class AlbumListResp(val list: List<AlbumInfo> = emptyList())
