/*
 * Collects Boolean foreground flags for a LfExoPlayerManager. When a value differs from
 * manager.lastPlayWhenReady, it logs a snapshot of the player and the current item and then stores
 * the new value. ClickReporter is notified of the current item on every emission.
 */
package com.cynolin.laifufm.ui.voice

import com.cynolin.laifufm.api.ClickReporter
import kotlinx.coroutines.flow.FlowCollector
import app.ui.AppLogger

private class ForegroundStateCollector(private val manager: LfExoPlayerManager) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        handleForeground(value)
    }

    private suspend fun handleForeground(isInForeground: Boolean) {
        // Only a change is logged. If true arrives twice in a row, the second emission skips the
        // log because lastPlayWhenReady already holds true.
        if (manager.lastPlayWhenReady != isInForeground) {
            manager.lastPlayWhenReady = isInForeground
            AppLogger.logInfo(
                manager.logTag,
                "appForeground=$isInForeground " +
                    "programId=${manager.currentItem?.recommend?.programId} " +
                    "exoPlaying=${manager.player.o0()} " +
                    "playWhenReady=${manager.player.x()} " +
                    "bizPause=${manager.currentItem?.isPlayWhenReady} " +
                    "exo=${manager.describeState(manager.player.e())}"
            )
        }
        // This call is outside the if, so it also runs when the emitted value repeats the stored
        // one.
        ClickReporter.instance.onForegroundChanged(manager.currentItem)
    }
}
