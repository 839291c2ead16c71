/*
 * Collects the player's amplitude flow into a HostBallUpdateCollector for this host index and
 * fragment.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.ui.voice.LfExoPlayerManager

suspend fun voiceFlowCollector(player: LfExoPlayerManager, hostIndex: Int, fragment: HomeFragment) {
    player.amplitudeFlow.collect(HostBallUpdateCollector(hostIndex, player, fragment))
}
