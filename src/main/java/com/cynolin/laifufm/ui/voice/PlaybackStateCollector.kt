/*
 * Collects Boolean flags for a LfExoPlayerManager and stores each new value in lastPlayWhenReady.
 * A state log line is written only when the value changes. ClickReporter.onForegroundChanged
 * receives the current item on every emission.
 */
package com.cynolin.laifufm.ui.voice

import com.cynolin.laifufm.api.ClickReporter
import kotlinx.coroutines.flow.FlowCollector
import app.ui.AppLogger

private class PlaybackStateCollector(private val manager: LfExoPlayerManager) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        handleForeground(value)
    }

    private suspend fun handleForeground(isInForeground: Boolean) {
        // The first emission logs only if it differs from the manager's initial lastPlayWhenReady,
        // and later duplicates are silent.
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
        // Runs unconditionally, including for repeated values.
        ClickReporter.instance.onForegroundChanged(manager.currentItem)
    }
}
