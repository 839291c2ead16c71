package com.cynolin.laifufm.util

import keep.KeepInstances

/**
 * Both fields are required, with no defaults for channelId or channelName.
 */
@KeepInstances
class ChannelItem(
    val channelId: Int,
    val channelName: String
)
