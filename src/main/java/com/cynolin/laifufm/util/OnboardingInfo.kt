package com.cynolin.laifufm.util

import com.google.gson.JsonElement

/**
 * OnboardingInfo 介绍语段落
 **/
class OnboardingInfo(
    val text: String,
    val audioUrl: String,
    val audioTimeLength: Int,
    val extInfo: List<JsonElement>,
)
