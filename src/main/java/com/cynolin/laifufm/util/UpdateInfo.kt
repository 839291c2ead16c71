package com.cynolin.laifufm.util

import androidx.annotation.Keep

/**
 * appinfo/get: hasNew 0 means no update; pkg names the market package, null for this app.
 */
@Keep
data class UpdateInfo(
    val hasNew: Int = 0,
    val version: String = "",
    val pkg: String? = null,
)
