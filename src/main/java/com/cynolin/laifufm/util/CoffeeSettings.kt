/*
 * Bundles a title, a tip, the posTags and negTags sections, a duration setting and a
 * maxInputLength that defaults to 200.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class CoffeeSettings(
    val title: String = "",
    val tip: String = "",
    val posTags: CoffeeTagsSection = CoffeeTagsSection(),
    val negTags: CoffeeTagsSection = CoffeeTagsSection(),
    val durationSetting: CoffeeDurationSetting = CoffeeDurationSetting(),
    val maxInputLength: Int = 200
)
