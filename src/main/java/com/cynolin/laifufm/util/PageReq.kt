/*
 * Page-number request parameters that build turns into name-value pairs; the defaults are page 0
 * and size 10.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class PageReq(
    val page: Int = 0,
    val pageSize: Int = 10,
) {
    /**
     * The size goes out under the snake_case key page_size.
     */
    fun build() = arrayOf(
        "page" to page,
        "page_size" to pageSize,
    )
}
