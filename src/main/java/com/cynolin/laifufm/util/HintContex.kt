/*
 * Wraps an optional voiceText string, which is null by default.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
data class HintContex(
    val voiceText: String? = null
)
