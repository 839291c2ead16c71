/*
 * Bundles three separate host lists so they can be passed as one value.
 */
package app.host

import com.cynolin.laifufm.util.HostInfo

class HostLists(
    val hostList1: List<HostInfo>,
    val hostList2: List<HostInfo>,
    val hostList3: List<HostInfo>
)
