/*
 * Holds three host lists (created, market and official) for one screen state.
 */
package app.host

import com.cynolin.laifufm.util.HostInfo

class SelectHostUiState(
    val createdHosts: List<HostInfo>,
    val marketHosts: List<HostInfo>,
    val officialHosts: List<HostInfo>
)
