package com.cynolin.laifufm.util

import keep.KeepInstances

/**
 * The defaults are an empty url and a channelId of -2.
 */
@KeepInstances
data class ChannelTag(
    val url: String = "",
    val channelId: Int = -2
)
