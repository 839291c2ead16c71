package com.cynolin.laifufm.util

import androidx.annotation.Keep

/**
 * 用户个性化设置（user/personalization）。
 * hasInit is true for anything read from the server; the local placeholder passes false.
 */
@Keep
data class UserPrefs(
    val hasInit: Boolean = true,
    val mute: Boolean = false,
    val playSpeed: Float = 1f,
)
