/*
 * Coroutine body that collects the manager's playIndexFlow and hands each event to a
 * PlayNextFlowCollector bound to this fragment and page position.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import kotlinx.coroutines.CoroutineScope

/** 收集播放切换事件. */
internal class PlayNextFlowCoroutine(
    private val manager: LfExoPlayerManager,
    private val fragment: HomeFragment,
    private val position: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The current scope is passed to the collector so it works within the same coroutine
        // context.
        manager.playIndexFlow.collect(PlayNextFlowCollector(fragment, position, manager, scope))
    }
}
