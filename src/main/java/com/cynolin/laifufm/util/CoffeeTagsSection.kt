package com.cynolin.laifufm.util

import keep.KeepInstances

/**
 * Every field defaults to empty, so an unset section has no tags.
 */
@KeepInstances
class CoffeeTagsSection(
    val title: String = "",
    val tip: String = "",
    val tags: List<TagItem> = emptyList()
)
