/*
 * Holds an optional list of integer report numbers, null when absent.
 */
package com.cynolin.laifufm.util

data class PlayerErrorReportConfig(
    val reportNums: List<Int>? = null
)
