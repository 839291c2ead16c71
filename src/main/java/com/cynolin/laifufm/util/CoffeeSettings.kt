package com.cynolin.laifufm.util

import keep.KeepInstances

/**
 * posTags and negTags share one section type; maxInputLength defaults to 200.
 */
@KeepInstances
class CoffeeSettings(
    val title: String = "",
    val tip: String = "",
    val posTags: CoffeeTagsSection = CoffeeTagsSection(),
    val negTags: CoffeeTagsSection = CoffeeTagsSection(),
    val durationSetting: CoffeeDurationSetting = CoffeeDurationSetting(),
    val maxInputLength: Int = 200
)
