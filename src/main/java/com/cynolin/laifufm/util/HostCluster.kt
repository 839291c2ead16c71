/*
 * Groups HostInfo entries under one hostType, defaulting to type 0 and no hosts.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class HostCluster(
    val hostType: Int = 0,
    val hosts: List<HostInfo> = emptyList()
)
