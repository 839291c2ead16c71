/*
 * Holds a channel list plus update fields: type, version, message, pkg and scroll style.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

/**
 * versionType uses type as an index into AppUpdateType.entries and falls back to index 2 when type
 * is null; an out-of-range type throws IndexOutOfBoundsException.
 */
@Keep
class ChannelList(
    val list: List<ChannelItem> = emptyList(),
    val type: Int? = null,
    val version: String? = null,
    val updateMessage: String? = null,
    val pkg: String? = null,
    val scrollStyle: String? = null
) {
    /**
     * 数字转枚举
     */
    val versionType: AppUpdateType
        get() = AppUpdateType.entries[type ?: 2]
}
