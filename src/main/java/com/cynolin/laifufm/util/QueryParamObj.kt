/*
 * Holds query parameters, defaulting to a from of "0" and a size of 3.
 */
package com.cynolin.laifufm.util

data class QueryParamObj(
    val from: String = "0",
    val size: Int = 3,
)
