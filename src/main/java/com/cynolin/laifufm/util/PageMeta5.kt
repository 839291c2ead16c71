/*
 * Three required strings: a title and an agreement's title and URL.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class PageMeta5(val title: String, val agreementTitle: String, val agreementUrl: String, )
