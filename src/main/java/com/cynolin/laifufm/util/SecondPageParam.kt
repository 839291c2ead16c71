package com.cynolin.laifufm.util

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 二级页面参数
 */
@Parcelize
data class SecondPageParam(
    val page: Int,
    val type: String = ""
): Parcelable
