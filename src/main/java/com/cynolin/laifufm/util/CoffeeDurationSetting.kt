package com.cynolin.laifufm.util

import androidx.annotation.Keep

/**
 * Both indexes are positions in choices; selectedChoiceIdx may be null, defaultChoiceIdx defaults
 * to 0.
 */
@Keep
class CoffeeDurationSetting(
    val title: String = "",
    val tip: String = "",
    val choices: List<Int> = emptyList(),         // time durations
    val selectedChoiceIdx: Int? = null,           // current selected duration index
    val defaultChoiceIdx: Int = 0                 // default duration index
)
