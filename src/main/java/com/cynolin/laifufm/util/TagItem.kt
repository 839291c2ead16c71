package com.cynolin.laifufm.util

/**
 * 标签对象
 */
data class TagItem (
    val name: String = "",
    val from: Int = 0,
)
