package com.cynolin.laifufm.util

import androidx.annotation.Keep

/**
 * 举报类型；id goes back in report_type_ids.
 */
@Keep
data class ReportLabel(
    val id: Int = 0,
    val name: String = "",
)
