/*
 * Wraps a required list of HomeRecommend items, which has no default.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class DeepDiveResp(
    val list: List<HomeRecommend>
)
