/*
 * Immutable host id, type, headUrl and hostName, compared by value as a data class.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
data class HostInPlay(
    val hostId: Long,
    val hostType: Int,
    val headUrl: String,
    val hostName: String
)
