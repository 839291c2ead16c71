/*
 * Reacts to (page position, value) events: when the event belongs to this page and the player has
 * a current item, it binds the value and item to the host ball and reports the item as the changed
 * recommendation.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import kotlinx.coroutines.flow.FlowCollector

/** 事件属于本页且有当前条目时更新主播球. */
internal class HostBallUpdateCollector(
    private val position: Int,
    private val manager: LfExoPlayerManager,
    private val fragment: HomeFragment,
) : FlowCollector<Pair<Int, Double>> {
    override suspend fun emit(value: Pair<Int, Double>) {
        val pair = value
        val fragmentPosition = pair.first
        // Every page receives the same events, so the position check keeps each collector acting
        // only on its own page.
        if (fragmentPosition != position) return
        // With no current item, neither the ball nor the recommendation is touched.
        val currentItem = manager.currentItem ?: return
        // If the fragment has no host ball, binding is skipped but the recommendation update below
        // still runs.
        HomeFragment.getHostBall(fragment)?.bindVoiceItem(
            pair.second,
            currentItem,
        )
        HomeFragment.onRecommendChanged(fragment, currentItem)
    }
}
