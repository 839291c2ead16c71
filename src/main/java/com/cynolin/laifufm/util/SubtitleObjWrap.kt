package com.cynolin.laifufm.util

/**
 * list 包装
 */
class SubtitleObjWrap(
    val sentences: List<SubtitleObj>
) {
}
