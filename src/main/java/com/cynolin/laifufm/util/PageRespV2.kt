/*
 * Cursor response: the list has ended when nextId is null or empty, and nextCursor then returns
 * null instead of the id.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 8)
class PageRespV2 <T> (
        val list: List<T>,
        val nextId: String? = null,

        ) {
    fun isEnd() = nextId.isNullOrEmpty()

    fun nextCursor() = if (isEnd()) null else nextId
}
