/*
 * Data class with placeholder text for the home and square search boxes, each with a filler
 * default.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class PlaceHoldersConfig (
        val homeSearchPlaceholder:String = "xxx",
        val squareSearchPlaceholder:String = "xxxx",
)
