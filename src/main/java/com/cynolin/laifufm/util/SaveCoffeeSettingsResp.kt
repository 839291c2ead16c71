/*
 * Every field may be null: both toasts, the posTags and negTags lists, and the duration setting.
 */
package com.cynolin.laifufm.util

class SaveCoffeeSettingsResp(
    val toast: String? = null,
    val errorToast: String? = null,
    val posTags: List<TagItem>? = null,
    val negTags: List<TagItem>? = null,
    val durationSetting: CoffeeDurationSetting? = null
)
