/*
 * Pairs a list of program hits, empty by default, with a nextId defaulting to zero.
 */
package com.cynolin.laifufm.util

data class ProgramResultObj(
    val hits: List<HomeRecommend> = listOf(),
    val nextId: Int = 0,
)
