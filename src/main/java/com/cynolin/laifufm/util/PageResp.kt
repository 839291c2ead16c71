/*
 * Page-number response that reports whether another page follows.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 8)
class PageResp<T> (
        val total: Int,
        val page: Int,
        val pageSize: Int,
        val list: List<T>
) {
    /**
     * The page is final when it holds fewer items than pageSize or is empty.
     */
    fun isEnd() = list.size < pageSize || list.isEmpty()

    /**
     * With page 2 and pageSize 10, a list of 10 gives 3, while a list of 7 gives null.
     */
    fun nextPageNum() = if (isEnd()) null else page +1
}
