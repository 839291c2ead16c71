/*
 * A titled group of HomeRecommend items with a hasMore flag; items may be null, not just empty.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class DiscoverProgramSection(
    val title: String,
    val hasMore: Boolean,
    val items: List<HomeRecommend>?
)
