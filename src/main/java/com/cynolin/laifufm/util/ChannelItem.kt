/*
 * Pairs a numeric channel id with its name; neither has a default.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class ChannelItem(
    val channelId: Int,
    val channelName: String
)
