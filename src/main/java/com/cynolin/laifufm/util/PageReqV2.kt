/*
 * Cursor request parameters that build turns into name-value pairs; from defaults to an empty
 * string and size to 10.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class PageReqV2(
    val from: String = "",
    val size: Int = 10,

    ) {
    fun build() = arrayOf(
        "from" to from,
        "size" to size,
    )
}
