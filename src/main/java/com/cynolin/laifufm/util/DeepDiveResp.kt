package com.cynolin.laifufm.util

import keep.KeepInstances

/**
 * list has no default, so it must always be supplied and non-null.
 */
@KeepInstances
class DeepDiveResp(
    val list: List<HomeRecommend>
)
