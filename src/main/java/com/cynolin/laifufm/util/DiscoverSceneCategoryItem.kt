/*
 * One scene category entry whose type, title, icon and desc strings are all required.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class DiscoverSceneCategoryItem(
    val type: String,
    val title: String,
    val icon: String,
    val desc: String
)
