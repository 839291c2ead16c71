/*
 * Holds two change flags, both false by default.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class AlbumStatsResp(
    val isPlayCountChanged: Boolean = false,
    val isSubscribeCountChanged: Boolean = false
) {
    /**
     * True when either flag is set, and false only when both are false.
     */
    val hasChanged
        get() = isPlayCountChanged || isSubscribeCountChanged
}
