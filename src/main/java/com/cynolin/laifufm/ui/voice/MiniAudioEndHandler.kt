/*
 * Waits up to 12 s for the playlist end signal, then logs and records a diagnostic. On timeout it
 * also reports an error. Last, it resumes playback or starts the main track according to the two
 * flags.
 */
package com.cynolin.laifufm.ui.voice

import com.cynolin.laifufm.MyApp
import kotlinx.coroutines.withTimeoutOrNull
import app.ui.AppLogger
import report.DiagReporter

private class MiniAudioEndHandler(
    private val resume: Boolean,
    private val startMainTrackSafely: Boolean,
    private val manager: LfExoPlayerManager,
    private val programId: Long
) {
    suspend fun run() {
        // Because the awaited block returns Unit, a non-null result means the wait finished and
        // null means the 12000 ms timeout elapsed.
        val waitResult = withTimeoutOrNull(12000) {
            MiniAudioAwaiter(manager).run()
        }
        // resume is checked first, so when both flags are true the label is "resume" and
        // startMainTrackSafely is ignored, matching the branch order below.
        val action = when {
            resume -> "resume"
            startMainTrackSafely -> "startMainTrackSafely"
            else -> "noop"
        }
        AppLogger.logInfo(
            manager.logTag,
            "miniAudio end pid=$programId awaitOk=${waitResult != null} fg=${MyApp.isInForeground} exo=${manager.describeState(manager.player.e())} isPlaying=${manager.player.o0()} -> $action"
        )
        // The dedup key includes both pid and the wait outcome, so a success and a timeout for the
        // same program are recorded separately within the 3000 ms window.
        DiagReporter.logDiag(
            "LfExoPlayer.miniAudioEnd",
            "pid=$programId awaitOk=${waitResult != null} fg=${MyApp.isInForeground} exo=${manager.describeState(manager.player.e())} isPlaying=${manager.player.o0()} next=$action",
            dedupKey = "miniAudioEnd|pid=$programId|awaitOk=${waitResult != null}",
            dedupWindowMs = 3000
        )
        // Timeout reports are keyed by pid alone and deduplicated over 60 s.
        if (waitResult == null) {
            manager.reportError(
                "LfExoPlayer.miniAudioTimeout|pid=$programId|next=$action",
                IllegalStateException("miniAudio wait timeout 12s"),
                dedupKey = "miniAudioTimeout|pid=$programId",
                dedupWindowMs = 60_000
            )
        }
        // This step runs whether or not the wait timed out.
        if (resume) {
            manager.resumePlayback()
        } else if (startMainTrackSafely) {
            manager.startMainTrackFrom("miniAudio.end")
        }
    }
}
