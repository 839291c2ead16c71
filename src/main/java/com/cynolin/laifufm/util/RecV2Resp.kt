/*
 * Maps string keys to programs and lists pending RecV2Id entries, with cursor, echo and playIdx.
 */
package com.cynolin.laifufm.util

class RecV2Resp(
    val programResults: MutableMap<String, HomeRecommend>,
    val pendingContents: List<RecV2Id>,
    val cursor: String,
    val echo: String,
    val playIdx: Int,
)
