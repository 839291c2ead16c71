/*
 * Read-only text, limits and option lists for a host selection and creation page. Every field has
 * a default (empty, false, zero or empty list), so partial instances can be built.
 * durationMinutesDefault is the only nullable field. Nothing here enforces the max counts; they
 * are plain values.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class PageMeta2(
        val title: String = "",
        val subtitle: String = "",
        val createHostText: String = "",
        val unfishedHostName: String = "",

        // 引导创建的提示处理
        val createHostGuideText: String = "",
        val shouldShowCreateHostGuide:Boolean = false,

        val emptyHostText: String = "",
        val maxSelectedHostsNum: Int = 0,
        val maxCreatedHostsNum: Int = 0,
        val exceededSelectNumToast: String = "",
        val exceededCreateNumToast: String = "",
        val emptyHostToast: String = "",
        val fewShots: List<String> = emptyList(),
        val durationMinutesOptions: List<Int> = emptyList(),
        val durationMinutesDefault: Int? = null,
        val styleOptions: List<String> = emptyList(),
        val styleDefault: String = "",
        )
