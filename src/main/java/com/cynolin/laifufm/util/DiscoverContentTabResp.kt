/*
 * Bundles a cursor, optional tags and HomeRecommend items; omitted fields default to null or empty
 * lists.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class DiscoverContentTabResp(
    val cursor: String? = null,
    val tags: List<DiscoverContentTag>? = emptyList(),
    val list: List<HomeRecommend> = emptyList()
)
