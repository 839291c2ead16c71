/*
 * Wraps a list of ChannelTag entries, which is empty when none is given.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
data class ChannelTagsConfig(
    val list: List<ChannelTag> = emptyList()
)
