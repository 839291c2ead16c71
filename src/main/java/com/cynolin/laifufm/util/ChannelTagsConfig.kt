package com.cynolin.laifufm.util

import keep.KeepInstances

/**
 * An absent list defaults to empty rather than null.
 */
@KeepInstances
data class ChannelTagsConfig(
    val list: List<ChannelTag> = emptyList()
)
