/*
 * Carries a poll status with optional percent, next poll time, programs, message and remain.
 */
package com.cynolin.laifufm.util

class PollProgram(
    val status: Int = 0,
    val percent: Double? = null,
    val nextPollTime: Long? = null,
    val list: List<HomeRecommend>? = null,
    val msg: String? = null,
    val remain: Long? = null,
)
