/*
 * Same key-and-title shape as DiscoverContentTab, but carried as tags in DiscoverContentTabResp.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class DiscoverContentTag(
    val key: String,
    val title: String
)
