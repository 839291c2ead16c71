/*
 * Response holding the current track plus optional forward and backward HomeRecommend lists.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 8)
class PlaySequenceResp (
        val trackProgram: HomeRecommend,
        val forwardList: List<HomeRecommend>? = null,
        val backwardList: List<HomeRecommend>? = null,
) {
        /**
         * Non-null view of backwardList: null reads as an empty list, so callers can iterate
         * without checks.
         */
        val backwardList1: List<HomeRecommend>
                get() = backwardList ?: emptyList()
        /**
         * Same null-to-empty fallback, applied to forwardList.
         */
        val forwardList1: List<HomeRecommend>
                get() = forwardList ?: emptyList()
}
