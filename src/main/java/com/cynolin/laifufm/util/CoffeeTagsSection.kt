/*
 * Holds a title, a tip and a list of TagItem, all empty by default.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class CoffeeTagsSection(
    val title: String = "",
    val tip: String = "",
    val tags: List<TagItem> = emptyList()
)
