/*
 * Mutable bundle of the five page metadata sections plus top-level duration and style options.
 * Every property is a nullable var defaulting to null, so callers must null-check each part before
 * use.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 8)
class PageMetaData (
        var page_meta_1: PageMeta1? = null,
        var page_meta_2: PageMeta2? = null,
        var page_meta_3: PageMeta3? = null,
        var page_meta_4: PageMeta4? = null,
        var page_meta_5: PageMeta5? = null,
        var durationMinutesOptions: List<Int>? = null,
        var styleOptions: List<String>? = null,
        var durationMinutesDefault: Int? = null,
        var styleDefault: String? = null,

)
