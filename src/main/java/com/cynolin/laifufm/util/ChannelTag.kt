/*
 * Pairs a url with a channel id, which defaults to -2.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
data class ChannelTag(
    val url: String = "",
    val channelId: Int = -2
)
