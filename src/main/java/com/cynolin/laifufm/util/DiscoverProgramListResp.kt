/*
 * Carries a titled list of HomeRecommend items; both fields are required and non-null.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class DiscoverProgramListResp(
    val title: String,
    val list: List<HomeRecommend>
)
