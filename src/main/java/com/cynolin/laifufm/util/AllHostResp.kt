/*
 * Sorts hosts into a selected list and three HostCluster groups, with a creation cap and a toast
 * text; every field has an empty or zero default.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class AllHostResp(
    val hostsSelected: List<HostIdType> = emptyList(),
    val hostsCreated: HostCluster = HostCluster(),
    val hostsMarket: HostCluster = HostCluster(),
    val hostsOfficial: HostCluster = HostCluster(),
    val maxCreatedHostsNum: Int = 0,
    val exceededCreateNumToast: String = ""
)
