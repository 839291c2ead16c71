/*
 * Keyword list and optional summary, with every field defaulting to empty, false or null.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
data class HighLightInfo(
    val keywords: List<String> = emptyList(),
    val has_summary : Boolean = false,
    val summary : String? = null
)
