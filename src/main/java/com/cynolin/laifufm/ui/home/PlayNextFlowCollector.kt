/*
 * Handles (page position, direction) events from the player by moving the fragment's pager one
 * page forward or back. It runs only when the event's page matches this collector's position, and
 * it logs the pager state with each event for tracing auto-advance. Out-of-range targets are
 * logged, and any failure of the page change is caught so the collector keeps running.
 */
package com.cynolin.laifufm.ui.home

import app.ui.AppLogger
import com.cynolin.laifufm.MyApp
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** 收到本页的播放切换事件时把 pager 前后翻一页. */
internal class PlayNextFlowCollector(
    private val fragment: HomeFragment,
    private val position: Int,
    private val manager: LfExoPlayerManager,
    private val scope: CoroutineScope,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        // The Boolean picks the direction: true moves forward, false moves back.
        val (fragmentPosition, isFirstStart) = value
        val pagerPosition = fragment.binding2.pager.currentItem
        val listSize = HomeFragment.getAdapter(fragment).currentList.size
        val positionMatches = fragmentPosition == position
        val logTag = HomeFragment.getLogTag(fragment)
        AppLogger.logInfo(
            logTag,
            "playNextFlow: appFg=${MyApp.inForeground} emitFrag=$fragmentPosition thisFrag=$position " +
                "match=$positionMatches forward=$isFirstStart pager=$pagerPosition listSize=$listSize " +
                "exoPlaying=${manager.isPlayerPlaying}",
        )
        if (positionMatches) {
            // Example: pager at 3 gives target 4 when the Boolean is true and 2 when false; pager
            // at 0 with false gives -1, which is raised to 0 below.
            val rawTarget = pagerPosition + if (isFirstStart) 1 else -1
            val target = rawTarget.coerceAtLeast(0)
            // With 4 items and target 4, only an error is logged and the move is still attempted;
            // an empty list skips this check.
            if (listSize > 0 && target >= listSize) {
                AppLogger.logError(
                    logTag,
                    "playNextFlow: target=$target >= listSize=$listSize (auto-next may fail)",
                )
            }
            // runCatching keeps an exception from setCurrentItem from ending the collection, so
            // later events are still handled.
            runCatching { fragment.binding2.pager.setCurrentItem(target, true) }
                .onFailure { err ->
                    AppLogger.logDebug(logTag, "playNextFlow: setCurrentItem failed: ${err.message}")
                }
        } else {
            // On a mismatch the pager stays where it is, and only this log records it.
            AppLogger.logError(
                logTag,
                "playNextFlow: frag mismatch — pager will NOT advance (stuck on ENDED until user acts)",
            )
        }
    }
}
