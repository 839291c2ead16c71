/*
 * Wraps one Media3 ExoPlayer per PlayerScene and plays program cards whose several audio tracks
 * are treated as one timeline, with optional pre-roll clips on a second, smaller player. play()
 * loads a HomeRecommend into a cached PlaybackState, sets the media items, seeks to the saved
 * position, and then either starts the main track or hands off to tryPlayMiniAudio. The player
 * listener keeps the states, isPlayingFlow and the progress and report loops in step. It also
 * recovers from unexpected IDLE states and retryable errors through startMainTrackSafely, which
 * throttles prepares and tracks one pending recovery at a time. refreshProgress turns the current
 * state into PlaybackSnapshots for the UI, and destruction of the bound activity releases the
 * player and removes it from the companion registry.
 */
package com.cynolin.laifufm.ui.voice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import app.onboarding.MiniExoPlayerController
import com.cynolin.laifufm.MyApp
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.UserApi
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.RecommendAudio
import com.cynolin.laifufm.util.RecommendSource
import com.cynolin.laifufm.util.SubtitleObj
import com.cynolin.laifufm.util.SubtitleObjWrap
import com.cynolin.laifufm.util.UserProfile
import androidx.lifecycle.lifecycleScope
import app.deviceid.BuglyReporter
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.ioDispatcher
import app.ui.AppLogger
import app.ui.SwitchConfigCenter
import app.ui.UiFactory
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventFlowHost
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import model.PlayingProgress

/**
 * Observes the lifecycle of whichever activity it is bound to: first the constructor's, later the
 * one given to rebindActivity. Instances are normally reached through the companion's getOrCreate,
 * which keeps one manager per scene.
 */
class LfExoPlayerManager(
    act: BaseActivity, private val scene: PlayerScene
) : DefaultLifecycleObserver, EventFlowHost {

    /**
     * Mutable because rebindActivity swaps it. Every lifecycleScope job and the receiver's context
     * come from the activity bound at the time of the call.
     */
    private var activity: BaseActivity = act
    private val logTag: String = LfExoPlayerManager::class.simpleName ?: "LfExoPlayer"

    /**
     * Holds the last foreground flag seen by onForegroundChanged, despite its name. It starts as
     * null, so the first emission always differs and is always logged.
     */
    private var lastPlayWhenReady: Boolean? = null
    private var retryCount = 0
    private var lastPositionMs = 0L
    /**
     * The previous playback state. The IDLE branch of the listener needs it to tell a fresh IDLE
     * (prev != IDLE) from one that repeats.
     */
    private var lastExoState = Player.STATE_IDLE
    /**
     * Set together with pendingProgramId only when startMainTrackSafely actually calls prepare.
     * Non-null means a recovery is in flight. It is cleared when playback starts, when the 8 s
     * watchdog ends, when the recovery fails, or in onDestroy. While set, IDLE states and new
     * recoveries do not prepare again.
     */
    private var pendingReason: String? = null
    private var pendingProgramId: Long? = null
    /**
     * The 8-second watchdog launched by startMainTrackSafely. It is cancelled when playing starts,
     * when a newer prepare replaces it, or on failure or destroy.
     */
    private var prepareJob: Job? = null

    /**
     * Written once, in onDestroy. Listener callbacks and the public entry points check it so that
     * nothing drives the player after release().
     */
    @Volatile
    private var released = false

    /** While true, an IDLE state does not trigger an automatic recovery. */
    @Volatile
    private var autoRecoverSkipped = false

    private val throttleMaxCount = 2
    private val throttleWindowMs = 60_000L
    /**
     * Per-program timestamps of recent prepares, oldest first, keyed by programId, with -1 for an
     * unknown program. Only canPrepare reads or writes it, and onDestroy clears it.
     */
    private val prepareHistoryMap = LinkedHashMap<Long, ArrayDeque<Long>>()

    /**
     * The hash passed to play or playIfNeeded, which identifies the card that owns playback. It is
     * sent with every playIndexFlow, amplitudeFlow and snapshot emission so collectors can ignore
     * other cards.
     */
    var playIndex = 0
        private set
    var currentItem: PlaybackState? = null
        private set

    /**
     * Pairs of (playIndex, true for next or false for previous). There is no replay, and the
     * buffer holds 500 entries, dropping the oldest. Emitters therefore never wait, and a
     * collector that subscribes late misses earlier requests.
     */
    val playIndexFlow: MutableSharedFlow<Pair<Int, Boolean>> = MutableSharedFlow(0, 500, BufferOverflow.DROP_OLDEST)
    /**
     * Holds a buffer of one that drops the oldest entry, so a slow collector only ever receives
     * the newest snapshot and never a backlog.
     */
    val snapshotFlow: MutableSharedFlow<PlaybackSnapshot> = MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST)
    /**
     * Pairs of (playIndex, RMS level in 0..1) coming from the audio tap in buildPlayer, plus a 0.0
     * whenever playback stops.
     */
    val amplitudeFlow: MutableSharedFlow<Pair<Int, Double>> = MutableSharedFlow(0, 500, BufferOverflow.DROP_OLDEST)

    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Pauses whenever the system reports that audio is becoming noisy. The receiver is
            // registered only while playing.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) pausePlayback()
        }
    }
    /**
     * Guards registerNoisyReceiver and unregisterNoisyReceiver, so repeated play and stop
     * transitions register the receiver at most once and never unregister it twice.
     */
    private var receiverRegistered = false

    val isPlayingFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Compose state holding (programId, playing flag and percent) for the current item. Only
     * updatePlayerState writes it.
     */
    val playerState: MutableState<Pair<Long, PlayingProgress>?> = mutableStateOf(null)
    /**
     * The 10-second progress-report loop and the 1-second refresh loop. Both exist only while the
     * player is playing and are cancelled when it stops or the manager is destroyed.
     */
    private var reportJob: Job? = null
    private var refreshJob: Job? = null

    /**
     * Built during construction, before the init block runs. The callback drops levels unless
     * isPlayingFlow is true, so after the 0.0 sent on stop the meters stay at zero.
     */
    val player: ExoPlayer = buildPlayer(activity) { amplitude ->
        if (isPlayingFlow.value) amplitudeFlow.emitSafely(playIndex to amplitude)
    }

    var lastSnapshot: PlaybackSnapshot? = null
        private set

    /** Bumped with every snapshot, so a view can tell that the current item may have changed. */
    var stateVersion = 0L
        private set

    /**
     * Runs after the properties declared above it but before miniAudioPlayer and states, which are
     * declared further down. Code here may touch those two only from callbacks that fire later,
     * never directly.
     */
    init {
        activity.lifecycle.addObserver(this)
        // Turning audio offload off keeps decoded PCM flowing through the sink's audio processors,
        // where the amplitude tap in buildPlayer reads it.
        val offloadPreferences = TrackSelectionParameters.AudioOffloadPreferences.Builder()
            .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
            .setIsGaplessSupportRequired(false)
            .build()
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setAudioOffloadPreferences(offloadPreferences)
            .build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
                super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason)
                // When playback is suppressed or resumes, the item's paused flag follows whether
                // the player is actually producing sound, not what was requested.
                currentItem?.paused = !player.isPlaying
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                super.onPositionDiscontinuity(oldPosition, newPosition, reason)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Callbacks can still arrive after onDestroy has started releasing the player, so
                // they are ignored.
                if (released) return
                val prevState = lastExoState
                lastExoState = playbackState
                // play() sets the skip flag before swapping media items. The first non-IDLE state
                // proves the new items loaded, so automatic recovery is allowed again from then
                // on.
                if (playbackState != Player.STATE_IDLE && autoRecoverSkipped) {
                    autoRecoverSkipped = false
                }
                if (playbackState == Player.STATE_IDLE) {
                    // A non-null pendingReason means startMainTrackSafely already prepared and is
                    // waiting for playback. Another IDLE during that wait must not start a second
                    // recovery.
                    val inRecovery = pendingReason != null
                    BuglyReporter.logDiag(
                        "LfExoPlayer.onStateIdle",
                        "prev=${describePlayerState(prevState)} pid=${currentItem?.recommend?.programId} playWhenReady=${player.playWhenReady} mediaCount=${player.mediaItemCount} isPlaying=${player.isPlaying} fg=${MyApp.inForeground} skipAutoRecover=$autoRecoverSkipped inRecovery=$inRecovery",
                        "onStateIdle|pid=${currentItem?.recommend?.programId}",
                        5_000L
                    )
                    // Reports only a transition into IDLE while playback was wanted and items are
                    // loaded. For example, BUFFERING to IDLE with playWhenReady true, two media
                    // items, no skip and no pending recovery yields one report per program per 60
                    // s.
                    if (prevState != Player.STATE_IDLE && player.playWhenReady && player.mediaItemCount > 0 && !autoRecoverSkipped && !inRecovery) {
                        reportError(
                            "LfExoPlayer.unexpectedIdleState|pid=${currentItem?.recommend?.programId}",
                            IllegalStateException(
                                "UnexpectedIDLE prev=${describePlayerState(prevState)} playWhenReady=true mediaCount=${player.mediaItemCount}"
                            ),
                            "unexpectedIdleState|pid=${currentItem?.recommend?.programId}",
                            60_000L
                        )
                    }
                    // Unlike the report above, this does not require a state change, so a repeated
                    // IDLE with playback still wanted also retries. The throttle in
                    // startMainTrackSafely limits how often that really prepares.
                    if (player.playWhenReady && player.mediaItemCount > 0 && !autoRecoverSkipped && !inRecovery) {
                        startMainTrackSafely("state.idle")
                    }
                    // Pushes the stopped position to the snapshot and Compose state, so the UI
                    // does not keep showing a position that is still moving.
                    refreshProgress()
                }
                if (playbackState == Player.STATE_READY) {
                    // Reaching READY ends any retry episode, so both retry counters go back to
                    // zero. The early return skips the ENDED check.
                    retryCount = 0
                    lastPositionMs = 0L
                    return
                }
                if (playbackState == Player.STATE_ENDED) {
                    // Reports the program switch with code 3 before asking collectors to move to
                    // the next card.
                    ClickReporter.nextProgramSwitch(currentItem, 3)
                    AppLogger.logInfo(
                        logTag,
                        "exo STATE_ENDED programId=${currentItem?.recommend?.programId} fragHash=$playIndex fg=${MyApp.inForeground} -> playNextFlow"
                    )
                    // ENDED posts the same (playIndex, true) pair as advance. Collectors
                    // use it to move on.
                    playIndexFlow.emitSafely(playIndex to true)
                    return
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                if (released) return
                // Shown on every player error, whether or not it is retried below.
                ToastUtil.show(UiFactory.normalToastText("\u7cfb\u7edf\u64ad\u653e\u5668\u9047\u5230\u672a\u77e5\u9519\u8bef"))
                val recommend = currentItem?.recommend
                val code = error.errorCode
                val name = PlaybackException.getErrorCodeName(code)
                AppLogger.logWarning(
                    logTag, error,
                    "onPlayerError code=$code name=$name programId=${recommend?.programId} streaming=${recommend?.isStreaming} playHls=${recommend?.playHls} fg=${MyApp.inForeground} exo=${describePlayerState(player.playbackState)}"
                )
                BuglyReporter.logDiag(
                    "LfExoPlayer.onPlayerError",
                    "code=$code name=$name pid=${recommend?.programId} streaming=${recommend?.isStreaming} playHls=${recommend?.playHls} exo=${describePlayerState(player.playbackState)} playWhenReady=${player.playWhenReady} mediaCount=${player.mediaItemCount} fg=${MyApp.inForeground}",
                    "onPlayerError|code=$code|pid=${recommend?.programId}", 5_000L
                )
                reportError(
                    "LfExoPlayer.onPlayerError|code=$code|name=$name|pid=${recommend?.programId}", error,
                    "onPlayerError|code=$code|pid=${recommend?.programId}", 60_000L
                )
                // Finds the failing URL in this order: the current media item's URI, then the HLS
                // URL for streams, then the program audio at the current track index. runCatching
                // keeps a failing report from blocking the retry below.
                runCatching {
                    val url = player.currentMediaItem?.localConfiguration?.uri?.toString()
                        ?: if (recommend?.isStreaming == true) {
                            recommend.hlsUrl
                        } else {
                            recommend?.programAudios?.getOrNull(player.currentMediaItemIndex)?.url
                        }
                    ClickReporter.grayErrorReport(1, recommend?.programId, "code=$code name=$name msg=${error.message}", url)
                }
                // Only IO errors and behind-live-window errors restart the main track. Any other
                // error leaves the player as it stopped.
                if (isRetryableStatus(code)) startMainTrackSafely("onPlayerError.$code")
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // AUTO means the player moved on to the next track of the same program by itself.
                // Seeks and playlist changes do not report the switch code 5.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    ClickReporter.nextProgramSwitch(currentItem, 5)
                    AppLogger.logInfo(
                        logTag,
                        "mediaItemTransition AUTO programId=${currentItem?.recommend?.programId} mediaIdx=${player.currentMediaItemIndex}"
                    )
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                super.onPlayWhenReadyChanged(playWhenReady, reason)
                // A pause caused by losing audio focus is logged. Every playWhenReady change still
                // updates the item's paused flag below.
                if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
                    AppLogger.logWarning(
                        logTag, null,
                        "playWhenReady=false AUDIO_FOCUS_LOSS programId=${currentItem?.recommend?.programId} fg=${MyApp.inForeground} exo=${describePlayerState(player.playbackState)}"
                    )
                }
                currentItem?.paused = !playWhenReady
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (released) return
                // The progress report and the switch code (1 for playing, 2 for stopped) go out on
                // every change, before isPlayingFlow and paused are updated.
                ClickReporter.reportProgress(currentItem)
                ClickReporter.nextProgramSwitch(currentItem, if (isPlaying) 1 else 2)
                isPlayingFlow.value = isPlaying
                currentItem?.paused = !isPlaying
                if (isPlaying) {
                    registerNoisyReceiver()
                    val pid = currentItem?.recommend?.programId
                    val reason = pendingReason
                    val expectPid = pendingProgramId
                    // Playback starting closes a pending recovery. It counts as verified only if
                    // the program is still the one the prepare was made for, and otherwise it is
                    // logged as skipped.
                    if (reason != null && expectPid != null) {
                        if (expectPid == pid) {
                            BuglyReporter.logDiag(
                                "LfExoPlayer.prepareStrategyVerified",
                                "reason=$reason pid=$pid fg=${MyApp.inForeground} state=${describePlayerState(player.playbackState)} playWhenReady=${player.playWhenReady} mediaCount=${player.mediaItemCount}",
                                "prepareStrategyVerified|$reason|pid=$pid", 2_000L
                            )
                        } else {
                            BuglyReporter.logDiag(
                                "LfExoPlayer.prepareVerifySkip",
                                "reason=$reason expectPid=$expectPid currPid=$pid skip=pid_changed fg=${MyApp.inForeground}",
                                "prepareVerifySkip|$reason|expectPid=$expectPid", 2_000L
                            )
                        }
                        // Clearing here, and cancelling the watchdog, means a recovery that
                        // reached playing never produces a timeout report.
                        pendingReason = null
                        pendingProgramId = null
                        prepareJob?.cancel()
                        prepareJob = null
                    }
                    reportJob = activity.lifecycleScope.launch(ioDispatcher()) {
                        delay(10_000L)
                        while (true) {
                            ClickReporter.reportProgress(currentItem)
                            delay(10_000L)
                        }
                    }
                    // Refreshes once per second on the lifecycle scope's main dispatcher, so
                    // snapshots and Compose state are written from the main thread.
                    refreshJob = activity.lifecycleScope.launch {
                        while (true) {
                            refreshProgress()
                            delay(1_000L)
                        }
                    }
                    PlaybackNotifier.onPlaying()
                    return
                }
                // Leaving the playing state releases the noisy receiver and stops both loops, so
                // no reports or refreshes continue while stopped.
                unregisterNoisyReceiver()
                reportJob?.cancel()
                reportJob = null
                refreshJob?.cancel()
                refreshJob = null
                // A final 0.0 for this card makes level meters fall to silence, because later
                // buffers are dropped until playback resumes.
                amplitudeFlow.emitSafely(playIndex to 0.0)
            }
        })
        // Forwards foreground events for as long as this activity's lifecycle lasts.
        // rebindActivity starts the same collection in the new activity.
        activity.lifecycleScope.launch {
            MyApp.eventFlow.collect { onForegroundChanged(it) }
        }
    }

    /**
     * A second player used for pre-roll and stream-opening clips. Its endPlayFlow tells
     * tryPlayMiniAudio when the main track may start.
     */
    private val miniAudioPlayer = MiniExoPlayerController(activity)
    /**
     * The coroutine waiting for the mini player to finish. stopMiniAudio cancels it, so its
     * follow-up (resume or start) never fires after a stop.
     */
    private var miniAudioJob: Job? = null
    /**
     * Per-program playback state keyed by programId. Because play() reuses the entry, returning to
     * a program resumes from its stored position, paused flag and like or collect flags.
     */
    private val states = ConcurrentHashMap<Long, PlaybackState>()
    /**
     * Written by changeSpeed and by the PlaybackState.speed setter, but only changeSpeed applies
     * the value to the player.
     */
    var playbackSpeed = 1.0f

    /**
     * Returns -1 when nothing is loaded, which never matches a real program in tryPlayMiniAudio's
     * still-current check.
     */
    val currentProgramId: Long
        get() = currentItem?.recommend?.programId ?: -1L

    /**
     * The position over the whole program, not within the current track; see
     * computeGlobalPositionMs.
     */
    val currentPositionMs: Long
        get() = computeGlobalPositionMs(player)

    val isPlaying: Boolean
        get() = player.isPlaying

    private fun onForegroundChanged(isInForeground: Boolean) {
        // Logs only on a change; the report goes out on every emission.
        if (lastPlayWhenReady != isInForeground) {
            lastPlayWhenReady = isInForeground
            AppLogger.logInfo(
                logTag,
                "appForeground=$isInForeground programId=${currentItem?.recommend?.programId} exoPlaying=${player.isPlaying} playWhenReady=${player.playWhenReady} bizPause=${currentItem?.paused} exo=${describePlayerState(player.playbackState)}"
            )
        }
        // Called on every foreground emission, even when the logged value did not change.
        ClickReporter.onForegroundChanged(currentItem)
    }

    // The names other parts call these members by.
    val isPlayerPlaying: Boolean get() = isPlaying
    fun getItemState(programId: Long): PlaybackState? = getState(programId)
    fun getOrCreateItemState(item: HomeRecommend): PlaybackState = getOrCreateState(item)
    fun seekToPosition(positionMs: Long) = seekTo(positionMs)

    fun reportError(key: String, throwable: Throwable, dedupKey: String, intervalMs: Long) {
        // Reports go out only for users in the gray group. A failure to read the switch counts as
        // not in the group, so nothing is reported.
        if (!runCatching { SwitchConfigCenter.isCurrentUidInGray }.getOrDefault(false)) return
        BuglyReporter.reportThrottled(key, throwable, dedupKey, intervalMs) { SwitchConfigCenter.isCurrentUidInGray }
    }

    /**
     * Each call runs on a new main-thread scope, so it can be called from any thread. The returned
     * Job lets callers wait for it.
     */
    fun resume(): Job = MainScope().launch {
        if (released) return@launch
        // A stream without HLS is never loaded into the player (play() returns early for it), so
        // there is nothing to resume.
        if (currentItem?.recommend?.isStreaming == true && currentItem?.recommend?.playHls == false) return@launch
        stopMiniAudio()
        val state = player.playbackState
        AppLogger.logInfo(
            logTag,
            "resume programId=${currentItem?.recommend?.programId} fg=${MyApp.inForeground} exo=${describePlayerState(state)} mediaCount=${player.mediaItemCount}"
        )
        // From IDLE the player must be prepared before play() produces sound, but only when items
        // exist. ENDED is only logged, and play() is still tried.
        if (state == Player.STATE_IDLE) {
            if (player.mediaItemCount > 0) player.prepare()
        } else if (state == Player.STATE_ENDED) {
            AppLogger.logWarning(
                logTag, null,
                "resume while exo ENDED programId=${currentItem?.recommend?.programId} fg=${MyApp.inForeground} (play() may not restart on some devices)"
            )
        }
        // The item is marked as not paused even if the player then fails to start. The listener
        // corrects the flag once isPlaying changes.
        player.play()
        currentItem?.paused = false
        refreshProgress()
    }

    fun seekBy(seconds: Long) {
        // Moves relative to the whole program. For example, at 65000 ms, seekBy(-10) seeks to
        // 55000; negative seconds go back.
        seekTo(currentPositionMs + seconds * 1000)
    }

    /** Seeks to a position measured over the whole program, across all of its audio tracks. */
    fun seekTo(positionMs: Long, stopMini: Boolean = true) {
        // Seeking from the UI stops pre-roll clips. play() passes false so that the stream-opening
        // clips it has just started keep playing.
        if (stopMini) stopMiniAudio()
        val audios = currentItem?.recommend?.programAudios ?: return
        var index = 0
        var total = 0L
        // Walks the tracks until the running total reaches the target. With durations [60000,
        // 30000] and positionMs 70000, track 0 gives a total of 60000 (below 70000), and track 1
        // gives 90000, so index is 1. The position in the track is 30000 - (90000 - 70000) =
        // 10000.
        for (i in audios.indices) {
            index = i
            total += audios[i].duration.toLong()
            if (total >= positionMs) {
                index = i
                break
            }
        }
        // A target past the end keeps the last index, and minOf clamps the position to that
        // track's end. With no tracks, audios[0] throws and the fallback seeks to index 0 at 0.
        runCatching { player.seekTo(index, minOf(audios[index].duration - (total - positionMs), audios[index].duration.toLong())) }
            .onFailure { player.seekTo(index, 0L) }
        refreshProgress()
    }

    /**
     * Applies the speed to the current item, the player, preferences and the launch hint right
     * away. markDirty defaults to syncServer, so a local-only change does not mark the value as
     * waiting for the server.
     */
    fun changeSpeed(speed: Float, syncServer: Boolean = true, markDirty: Boolean = syncServer) {
        playbackSpeed = speed
        currentItem?.speed = speed
        player.setPlaybackSpeed(speed)
        UserProfile.getPrefsState().update { it.copy(playSpeed = speed) }
        LocalData.updateSaveHint {
            defaultPlaySpeedOnLaunch = speed
            if (markDirty) playSpeedDirty = true
        }
        if (!syncServer) {
            AppLogger.logInfo(logTag, "markDirty: $markDirty,no need sync server,so return")
            return
        }
        // Example: changeSpeed(1.5f) sets the dirty flag and sends 1.5. If the user picks 2.0
        // before the response arrives, the hint no longer equals 1.5, so the flag stays set for
        // 2.0's own request to clear.
        scope.launch(ioDispatcher()) {
            // The dirty flag clears only once the server has this speed and it is still the chosen one.
            runCatching { UserApi.updatePlaySpeed(speed) }.onSuccess {
                val hint = LocalData.saveHintFlow.value
                if (hint.playSpeedDirty && hint.defaultPlaySpeedOnLaunch == speed) {
                    LocalData.updateSaveHint { playSpeedDirty = false }
                }
            }
        }
    }

    fun setSystemVolume(fraction: Float) {
        // Maps the fraction linearly onto the stream's range. With min 0 and max 15, a fraction of
        // 0.5 gives 7.5, which toInt truncates to 7. A failing volume call is swallowed.
        val audioManager = BaseActivity.currentActivity().getSystemService(AudioManager::class.java)!!
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val min = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        runCatching {
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC, (min + (max - min) * fraction).toInt(), AudioManager.FLAG_SHOW_UI
            )
        }
    }

    /** Plays the main track; from IDLE it prepares first, throttled per program and guarded against re-entry. */
    fun startMainTrackSafely(reason: String) {
        if (released) return
        val state = player.playbackState
        val mediaCount = player.mediaItemCount
        val pid = currentItem?.recommend?.programId
        val reentryOf = pendingReason
        BuglyReporter.logDiag(
            "LfExoPlayer.startMainTrackSafely",
            "reason=$reason pid=$pid fg=${MyApp.inForeground} state=${describePlayerState(state)} mediaCount=$mediaCount playWhenReady=${player.playWhenReady} reentryOf=$reentryOf",
            "startMainTrackSafely|$reason|pid=$pid", 2_000L
        )
        runCatching {
            // Outside IDLE, or with no items, prepare is not needed or useless, so it only plays.
            // A recovery only ever calls prepare from IDLE with items loaded.
            if (state != Player.STATE_IDLE || mediaCount <= 0) {
                player.play()
            } else if (reentryOf != null) {
                // A recovery is already waiting for its prepare. A second prepare would restart
                // loading, so it only plays and logs which reason blocked it.
                BuglyReporter.logDiag(
                    "LfExoPlayer.recoverReentryBlocked",
                    "newReason=$reason pid=$pid blockedBy=$reentryOf state=${describePlayerState(state)}",
                    "recoverReentryBlocked|pid=$pid", 5_000L
                )
                player.play()
            } else if (!canPrepare(pid)) {
                // The program has been prepared too often in the last minute. It still asks the
                // player to play, which may do nothing from IDLE.
                BuglyReporter.logDiag(
                    "LfExoPlayer.prepareThrottled",
                    "reason=$reason pid=$pid skipped (>=$throttleMaxCount in ${throttleWindowMs}ms) state=${describePlayerState(state)} playWhenReady=${player.playWhenReady}",
                    "prepareThrottled|pid=$pid", 10_000L
                )
                player.play()
            } else {
                // pendingReason and pendingProgramId are set right after prepare and before play.
                // If play() makes isPlaying true at once, onIsPlayingChanged then finds the
                // pending entry and closes it.
                AppLogger.logInfo(
                    logTag,
                    "startMainTrackSafely prepare reason=$reason programId=$pid fg=${MyApp.inForeground} mediaCount=$mediaCount"
                )
                player.prepare()
                pendingReason = reason
                pendingProgramId = pid
                prepareJob?.cancel()
                prepareJob = activity.lifecycleScope.launch {
                    delay(8_000L)
                    if (released) return@launch
                    // After 8 s, a timeout is reported only if this same recovery is still pending
                    // and playback is still wanted but not happening.
                    if (pendingReason == reason && pendingProgramId == pid && !player.isPlaying && player.playWhenReady) {
                        BuglyReporter.logDiag(
                            "LfExoPlayer.prepareStrategyTimeout",
                            "reason=$reason pid=$pid timeout=8000ms state=${describePlayerState(player.playbackState)} playWhenReady=${player.playWhenReady} mediaCount=${player.mediaItemCount} fg=${MyApp.inForeground}",
                            "prepareStrategyTimeout|$reason|pid=$pid",
                            10_000L
                        )
                        reportError(
                            "LfExoPlayer.prepareStrategyTimeout|reason=$reason|pid=$pid",
                            IllegalStateException(
                                "prepare timeout 8s reason=$reason pid=$pid state=${describePlayerState(player.playbackState)} playWhenReady=${player.playWhenReady} mediaCount=${player.mediaItemCount}"
                            ),
                            "prepareStrategyTimeout|$reason|pid=$pid",
                            60_000L
                        )
                    }
                    // Clears the pending entry only if it is still this job's own. A newer prepare
                    // or an earlier start may already have replaced or cleared it.
                    if (pendingReason == reason && pendingProgramId == pid) {
                        pendingReason = null
                        pendingProgramId = null
                        prepareJob = null
                    }
                }
                player.play()
            }
        }.onFailure { e ->
            pendingReason = null
            // Any exception clears the pending recovery, so a later IDLE or error can try again
            // instead of being blocked as re-entry.
            pendingProgramId = null
            prepareJob?.cancel()
            prepareJob = null
            AppLogger.logWarning(logTag, e, "startMainTrackSafely failed reason=$reason")
            reportError(
                "LfExoPlayer.startMainTrackSafely.fail|reason=$reason|pid=${currentItem?.recommend?.programId}",
                e,
                "startMainTrackSafelyFail|reason=$reason|pid=${currentItem?.recommend?.programId}",
                60_000L
            )
        }
    }

    fun stopMiniAudio() {
        // Cancelling the waiting job first ensures the main track is not started or resumed by a
        // pre-roll that was stopped on purpose.
        miniAudioJob?.cancel()
        miniAudioJob = null
        miniAudioPlayer.player.stop()
    }

    fun updateLastHomeProgramId() {
        // Only the home scene's manager records the last played program in the shared companion
        // field.
        if (scene != PlayerScene.HomeFrag) return
        lastPlayedProgramId = currentItem?.recommend?.programId ?: -1L
    }

    fun tryPlayMiniAudio(
        miniLinkBeforeCardPid: ConcurrentHashMap<Long, List<String>>,
        resumeMain: Boolean,
        playMain: Boolean
    ) {
        stopMiniAudio()
        val programId = currentItem?.recommend?.programId ?: return
        // remove() consumes the entry, so each program's pre-roll clips play at most once per
        // entry placed in the map.
        val clips = miniLinkBeforeCardPid.remove(programId)
        if (clips == null) {
            BuglyReporter.logDiag(
                "LfExoPlayer.miniAudioSkip",
                "pid=$programId fg=${MyApp.inForeground} exo=${describePlayerState(player.playbackState)} playWhenReady=${player.playWhenReady} mediaCount=${player.mediaItemCount} resume=$resumeMain play3=$playMain",
                "miniAudioSkip|pid=$programId", 3_000L
            )
            AppLogger.logInfo(
                logTag,
                "miniAudio skip pid=$programId,resume=$resumeMain,play3=$playMain, fg=${MyApp.inForeground} exo=${describePlayerState(player.playbackState)}"
            )
            // Without clips, resumeMain takes priority over playMain. When both are false, nothing
            // starts.
            if (resumeMain) {
                resume()
                return
            }
            if (playMain) {
                startMainTrackSafely("miniAudio.skip")
                return
            }
            return
        }
        AppLogger.logInfo(
            logTag,
            "miniAudio start pid=$programId clipCount=${clips.size},resume=$resumeMain play3=$playMain fg=${MyApp.inForeground}"
        )
        BuglyReporter.logDiag(
            "LfExoPlayer.miniAudioStart",
            "pid=$programId clipCount=${clips.size} fg=${MyApp.inForeground} exo=${describePlayerState(player.playbackState)}",
            "miniAudioStart|pid=$programId", 3_000L
        )
        // Waits for the mini player's end signal, but for at most 12 s, before starting or
        // resuming the main track.
        miniAudioJob = MainScope().launch {
            // A clip that never ends (a load error) must not hold the main track back: the wait
            // gives up after 12 s and reports it.
            val ended = withTimeoutOrNull(12_000L) { miniAudioPlayer.endPlayFlow.first() }
            if (ended == null) {
                reportError(
                    "LfExoPlayer.miniAudioTimeout|pid=$programId",
                    IllegalStateException("miniAudio wait timeout 12s"),
                    "miniAudioTimeout|pid=$programId",
                    60_000L
                )
            }
            // If the manager was destroyed or another program was loaded while the clips played,
            // the main track of the old program is not started.
            if (released || currentProgramId != programId) return@launch
            if (resumeMain) {
                resume()
            } else if (playMain) {
                startMainTrackSafely("miniAudio.done")
            }
        }
        // The wait is launched before the clips start, so it is already in place when they begin
        // to play.
        miniAudioPlayer.playUrls(clips)
        ClickReporter.reportMiniAudio(1)
    }

    fun unregisterNoisyReceiver() {
        if (!receiverRegistered) return
        // Uses applicationContext, the same context as registration, so the receiver can be
        // unregistered after a rebind. A failure still resets the flag.
        runCatching { activity.applicationContext.unregisterReceiver(noisyReceiver) }
        receiverRegistered = false
    }

    fun updateAlbumCover(albumId: Long, albumCover: String) {
        // Every cached program from the album gets a copy with the new cover in both cover fields.
        // updateItem rebuilds their states while keeping position and flags.
        val matched = states.values.map { it.recommend }.filter { it.albumId == albumId }
        if (matched.isEmpty()) return
        matched.forEach {
            updateItem(it.copy(albumCover = albumCover, albumCoverThumbnail = albumCover))
        }
        // Only a change to the playing program's album needs a new snapshot.
        if (currentItem?.recommend?.albumId == albumId) refreshProgress()
    }

    fun updatePlayerState() {
        val item = currentItem ?: return
        // Publishes (programId, not paused, percent) for the current item. Nothing is written when
        // no item is loaded, so the previous value remains.
        playerState.value = item.recommend.programId to PlayingProgress(!item.paused, item.progressPercent)
    }

    fun updateItem(item: HomeRecommend) {
        // Replaces the cached state with one built from the new item, so trackOffsets and sources
        // follow the new audio list. Position, paused, collected and liked carry over from the old
        // state, and collected and liked come from the item only when there was no old state.
        val old = states[item.programId]
        val state = PlaybackState(item)
        state.positionMs = old?.positionMs ?: 0L
        state.paused = old?.paused ?: false
        state.collected = old?.collected ?: item.isCollect
        state.liked = old?.liked ?: item.isLike
        states[item.programId] = state
        // If the updated program is the one playing, currentItem is swapped too. Otherwise the
        // manager would keep reading the stale object.
        if (item.programId == currentProgramId) {
            currentItem = state
            updateLastHomeProgramId()
        }
    }

    /** Allows at most [throttleMaxCount] prepares per program within [throttleWindowMs]. */
    fun canPrepare(programId: Long?): Boolean {
        // Example with 2 per 60000 ms: prepares at 0 s and 10 s pass, and one at 20 s is refused
        // and not recorded. At 61 s the entry from 0 s is older than the window, so it is dropped
        // and the prepare passes.
        val key = programId ?: -1L
        val now = System.currentTimeMillis()
        val history = prepareHistoryMap.getOrPut(key) { ArrayDeque() }
        while (history.isNotEmpty() && now - history.first() > throttleWindowMs) {
            history.removeFirst()
        }
        if (history.size >= throttleMaxCount) return false
        history.addLast(now)
        return true
    }

    /**
     * Unlike updateItem, an existing state is returned unchanged, even if the item passed in is
     * newer.
     */
    fun getOrCreateState(item: HomeRecommend): PlaybackState =
        states.getOrPut(item.programId) { PlaybackState(item) }

    fun getState(programId: Long): PlaybackState? = states[programId]

    fun computeGlobalPositionMs(player: ExoPlayer): Long {
        // Adds the current track's start offset to the position in that track. With durations
        // [60000, 30000] the offsets are [0, 60000, 90000], so track 1 at 5000 ms gives 65000. An
        // unset position yields just the offset.
        val index = player.currentMediaItemIndex
        val offset = currentItem?.trackOffsets?.getOrNull(index) ?: 0L
        val position = player.currentPosition
        return if (position != C.TIME_UNSET) offset + position else offset
    }

    /** IO errors (2xxx) and behind-live-window (1002) are recovered by restarting the main track. */
    fun isRetryableStatus(code: Int): Boolean = code in 2000..2999 || code == 1002

    fun loadSubtitles(item: HomeRecommend) {
        val subtitleUrl = item.subtitleUrl
        // An empty placeholder is stored before the fetch, so repeated calls do not fetch again
        // while one is in flight. A failed fetch leaves the empty placeholder, and this item is
        // not fetched again.
        if (!subtitleUrl.isNullOrBlank() && item.subtitleObj == null) {
            item.subtitleObj = SubtitleObjWrap(emptyList())
            scope.launch {
                runCatching { ProgramApi.fetchSubtitle(subtitleUrl)?.sentences.orEmpty() }
                    .onSuccess { item.subtitleObj = SubtitleObjWrap(it) }
            }
        }
        val splitedSubtitleUrl = item.splitedSubtitleUrl
        // The same placeholder-then-fetch steps, for the split subtitles that feed the home card's
        // subtitle bar.
        if (!splitedSubtitleUrl.isNullOrBlank() && item.subHomeObj == null) {
            item.subHomeObj = SubtitleObjWrap(emptyList())
            scope.launch {
                runCatching { ProgramApi.fetchSubtitle(splitedSubtitleUrl)?.sentences.orEmpty() }
                    .onSuccess { item.subHomeObj = SubtitleObjWrap(it) }
            }
        }
    }

    fun setMuted(mute: Boolean) {
        // Changes only this player's volume, not the system stream; see setSystemVolume for that.
        player.volume = if (mute) 0.0f else 1.0f
    }

    fun resumePlayback() {
        resume()
    }

    /** Asks the page that plays to move on to the next card. */
    fun advance() {
        playIndexFlow.emitSafely(playIndex to true)
    }

    /** Asks the page that plays to go back to the previous card. */
    fun previousTrack() {
        playIndexFlow.emitSafely(playIndex to false)
    }

    fun playIfNeeded(hash: Int, item: HomeRecommend) {
        // The same card asking again does nothing. The same program under a new card hash only
        // moves ownership and refreshes, without reloading the media.
        if (hash == playIndex) return
        if (currentItem?.recommend?.programId == item.programId) {
            playIndex = hash
            refreshProgress()
            return
        }
        play(hash, item)
    }

    fun pausePlayback(): Job = MainScope().launch {
        if (released) return@launch
        // Like resume, it skips streams without HLS. It also skips when nothing has ever been
        // loaded.
        if (currentItem?.recommend?.isStreaming == true && currentItem?.recommend?.playHls == false) return@launch
        if (currentItem == null && player.mediaItemCount == 0) return@launch
        AppLogger.logInfo(
            logTag,
            "pause programId=${currentItem?.recommend?.programId} fg=${MyApp.inForeground} exo=${describePlayerState(player.playbackState)}"
        )
        // Stops pre-roll clips too, so a pending start of the main track cannot undo the pause.
        stopMiniAudio()
        player.pause()
        currentItem?.paused = true
        refreshProgress()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        val act = activity
        // Ignores the destruction of any activity other than the bound one, and of the bound one
        // when it is only being recreated for a configuration change. After rebindActivity, the
        // old activity is no longer observed.
        if (owner !== act || act.isChangingConfigurations) return
        super.onDestroy(owner)
        released = true
        unregisterNoisyReceiver()
        prepareJob?.cancel()
        prepareJob = null
        miniAudioJob?.cancel()
        miniAudioJob = null
        pendingReason = null
        pendingProgramId = null
        prepareHistoryMap.clear()
        reportJob?.cancel()
        reportJob = null
        refreshJob?.cancel()
        refreshJob = null
        player.pause()
        // After release() the player cannot be used again. Removing the scene makes the next
        // getOrCreate build a fresh manager and player.
        player.release()
        instances.remove(scene)
    }

    fun play(hash: Int, item: HomeRecommend, miniLinkBeforeCardPid: ConcurrentHashMap<Long, List<String>>? = null) {
        val prevPid = currentItem?.recommend?.programId
        playIndex = hash
        // Reports progress for the outgoing item before currentItem is replaced.
        ClickReporter.reportProgress(currentItem)
        val state = states.getOrPut(item.programId) { PlaybackState(item) }
        currentItem = state
        // A saved position past 95% of the program length restarts from 0. For example, with
        // length 600000, a saved 580000 is above 570000 and resets. Streams keep their position.
        if (state.positionMs > item.programTimeLength * 0.95 && item.isStreaming != true) {
            state.positionMs = 0L
        }
        updateLastHomeProgramId()
        loadSubtitles(item)
        stopMiniAudio()
        // Stream-opening clips play once on the mini player and are then cleared from the item, so
        // replaying the card skips them.
        if (item.streamUrlAppend != null) {
            val streamUrlAppend = item.streamUrlAppend!!
            playStreamOpening(streamUrlAppend)
            AppLogger.logInfo(
                logTag,
                "streamOpening programId=${item.programId} clipCount=${streamUrlAppend.size} fg=${MyApp.inForeground}"
            )
            item.streamUrlAppend = null
        }
        // The same metadata is attached to every track of the program.
        val metadata = MediaMetadata.Builder()
            .setTitle(item.programName)
            .setAlbumTitle(item.albumName)
            .setArtworkUri(Uri.parse(item.albumCoverThumbnail))
            .build()
        if (item.isStreaming == true) {
            // A stream without HLS cannot be played by this player. The player is paused and set
            // back to 0, while the stream-opening clips keep playing.
            if (!item.playHls) {
                AppLogger.logWarning(logTag, null, "play earlyReturn streamingNoHls programId=${item.programId} fg=${MyApp.inForeground}")
                player.pause()
                seekTo(0L, false)
                return
            }
            // Set just before the media items are replaced, so IDLE states reported during the
            // switch are not treated as unexpected. The listener clears it at the first non-IDLE
            // state, and the catch below clears it if preparing fails.
            autoRecoverSkipped = true
            player.setMediaItem(MediaItem.Builder().setUri(item.hlsUrl).setMediaMetadata(metadata).build())
        } else {
            val programAudios = item.programAudios ?: emptyList()
            if (programAudios.isEmpty()) {
                AppLogger.logWarning(logTag, null, "play emptyProgramAudios programId=${item.programId} fg=${MyApp.inForeground}")
            }
            autoRecoverSkipped = true
            player.setMediaItems(programAudios.map { audio ->
                MediaItem.Builder().setUri(audio.url).setMediaMetadata(metadata).build()
            })
        }
        try {
            // The seek happens before prepare, so loading starts at the saved position. false
            // keeps the clips started above playing.
            seekTo(currentItem?.positionMs ?: 0L, false)
            player.prepare()
        } catch (e: Exception) {
            autoRecoverSkipped = false
            AppLogger.logWarning(logTag, e, "play prepare failed programId=${item.programId} fg=${MyApp.inForeground}")
        }
        // With the home feed's pre-roll map, the main track is not started here. tryPlayMiniAudio
        // starts it after any pre-roll clips finish, or at once when there are none.
        if (miniLinkBeforeCardPid == null) {
            try {
                player.play()
                currentItem?.paused = false
            } catch (e: Exception) {
                AppLogger.logWarning(logTag, e, "play() main track programId=${item.programId} fg=${MyApp.inForeground}")
                currentItem?.paused = true
            }
        } else {
            try {
                tryPlayMiniAudio(miniLinkBeforeCardPid, false, true)
                // The item counts as playing even when the main track is waiting for pre-roll
                // clips. The listener later sets the flag to match what the player actually does.
                currentItem?.paused = false
            } catch (e: Exception) {
                AppLogger.logWarning(logTag, e, "tryPlayMiniAudio programId=${item.programId} fg=${MyApp.inForeground}")
                currentItem?.paused = true
            }
        }
        AppLogger.logInfo(
            logTag,
            "play done prevPid=$prevPid programId=${item.programId} fragHash=$hash streaming=${item.isStreaming} playHls=${item.playHls} fg=${MyApp.inForeground} bizPause=${currentItem?.paused} exoPlaying=${player.isPlaying} exo=${describePlayerState(player.playbackState)} playWhenReady=${player.playWhenReady}"
        )
        // Publishes the new program to Compose state right away, without waiting for the first
        // refresh.
        updatePlayerState()
    }

    fun playStreamOpening(clips: List<String>) {
        if (clips.isEmpty()) return
        // The job only waits for the clips to end. Storing it lets stopMiniAudio cancel it
        // together with the mini player.
        miniAudioJob = MainScope().launch {
            miniAudioPlayer.endPlayFlow.first()
        }
        miniAudioPlayer.playUrls(clips)
    }

    fun describePlayerState(state: Int): String {
        // The numbers match Player.STATE_IDLE through STATE_ENDED.
        return when (state) {
            1 -> "IDLE(1)"
            2 -> "BUFFERING(2)"
            3 -> "READY(3)"
            4 -> "ENDED(4)"
            else -> "UNKNOWN($state)"
        }
    }

    fun pauseInternally() {
        pausePlayback()
    }

    fun rebindActivity(newAct: BaseActivity) {
        val old = activity
        // Moves the lifecycle observer to the new activity. The old activity's jobs and event
        // collector end with its lifecycle scope, so they are started again in the new one.
        if (old === newAct) return
        old.lifecycle.removeObserver(this)
        activity = newAct
        newAct.lifecycle.addObserver(this)
        activity.lifecycleScope.launch {
            MyApp.eventFlow.collect { onForegroundChanged(it) }
        }
        // The loops are restarted only while playing, because otherwise onIsPlayingChanged starts
        // them at the next start of playback.
        if (player.isPlaying) {
            reportJob?.cancel()
            reportJob = activity.lifecycleScope.launch(ioDispatcher()) {
                delay(10_000L)
                while (true) {
                    ClickReporter.reportProgress(currentItem)
                    delay(10_000L)
                }
            }
            refreshJob?.cancel()
            refreshJob = activity.lifecycleScope.launch {
                while (true) {
                    refreshProgress()
                    delay(1_000L)
                }
            }
        }
    }

    fun refreshProgress() {
        val position = currentPositionMs
        // Stores the global position in the item's state, which play() and resume rely on when the
        // program is loaded again.
        currentItem?.positionMs = position
        val now = System.currentTimeMillis()
        // Writes lastPlayTime at most once per 10 s, even though this runs every second while
        // playing.
        if (now - LocalData.saveHintFlow.value.lastPlayTime > 10_000L) {
            LocalData.updateSaveHint { lastPlayTime = now }
        }
        val mediaIndex = player.currentMediaItemIndex
        val recommend = currentItem?.recommend
        // deepdiveId is taken from the track being played, so it can change when the player
        // crosses to the next track.
        val deepdiveId = currentItem?.recommend?.programAudios?.getOrNull(mediaIndex)?.deepdiveId
        val contentIdEn = currentItem?.recommend?.contentIdEn
        val contentIdCn = currentItem?.recommend?.contentIdCn
        val rightUpCornerProgramId = recommend?.rightUpCornerProgramId
        // A right-corner program id of 0 is passed on as null, meaning none. A missing program id
        // or length becomes 0.
        val snapshot = PlaybackSnapshot(
            playIndex,
            position,
            deepdiveId,
            contentIdEn,
            contentIdCn,
            recommend?.subtitleObj?.sentences,
            recommend?.subHomeObj?.sentences,
            recommend?.rightUpCornerTitle,
            if (rightUpCornerProgramId == 0L) null else rightUpCornerProgramId,
            recommend?.openingDuration ?: 0L,
            recommend?.programId ?: 0L,
            recommend?.programTimeLength ?: 0L,
            recommend?.programName,
            recommend?.albumName
        )
        lastSnapshot = snapshot
        // The version is bumped before emitting, so a collector reading stateVersion sees the new
        // value.
        stateVersion++
        snapshotFlow.emitSafely(snapshot)
        updatePlayerState()
    }

    /** What the card's chips (full text, translate) and subtitle bar show for the program playing. */
    class CardPlayUiInfo(
        val fragHash: Int,
        val fullText: String?,
        val fullTextLabel: String,
        val translateTarget: String?,
        val isTranslated: Boolean,
        val subtitleObj: SubtitleObj?
    )

    /**
     * Each snapshot is mapped again with the current item at the time of mapping, not the one the
     * snapshot was taken for.
     */
    val cardPlayUiInfoFlow: Flow<CardPlayUiInfo> get() = snapshotFlow.map { cardPlayUiInfo(it) }

    /**
     * Returns null until the first refreshProgress has stored a snapshot.
     */
    fun currentCardPlayUiInfo(): CardPlayUiInfo? = lastSnapshot?.let { cardPlayUiInfo(it) }

    // An English program's text is its English lines; its translation is the Chinese version.
    private fun cardPlayUiInfo(snapshot: PlaybackSnapshot): CardPlayUiInfo {
        val recommend = currentItem?.recommend
        val english = recommend?.isEnProgram == true
        // Takes the English or Chinese line of each sentence depending on the program's language,
        // drops blank lines and joins them with newlines. If nothing is left, the result is null
        // rather than empty.
        val fullText = snapshot.sentences?.mapNotNull { if (english) it.textEn else it.textCn }
            ?.filter { it.isNotBlank() }?.joinToString("\n")?.ifEmpty { null }
        // The translation target is the other language's content id, unless that id equals the
        // program's own contentId.
        val target = (if (english) recommend?.contentIdCn else recommend?.contentIdEn)?.takeIf { it != recommend?.contentId }
        return CardPlayUiInfo(
            snapshot.playIndex, fullText, if (english) "\u82f1\u6587\u5168\u6587" else "\u4e2d\u6587\u5168\u6587",
            target, english, snapshot.currentHomeSentence
        )
    }

    fun registerNoisyReceiver() {
        if (receiverRegistered) return
        ContextCompat.registerReceiver(
            activity.applicationContext, noisyReceiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
    }

    companion object {
        @Volatile
        var lastPlayedProgramId: Long = -1L
            private set

        private val instances = ConcurrentHashMap<PlayerScene, LfExoPlayerManager>()

        fun buildPlayer(act: BaseActivity, onAmplitude: (Double) -> Unit): ExoPlayer {
            val renderersFactory = object : DefaultRenderersFactory(act) {
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioTrackPlaybackParams: Boolean
                ): AudioSink? = DefaultAudioSink.Builder(context)
                    .setAudioProcessors(arrayOf(TeeAudioProcessor(object : TeeAudioProcessor.AudioBufferSink {
                        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {}

                        // RMS level of the 16-bit PCM buffer, in 0..1
                        override fun handleBuffer(buffer: ByteBuffer) {
                            val samples = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            // Reads a duplicate as 16-bit little-endian samples, so the buffer's
                            // own position, which the sink still needs, stays untouched. An empty
                            // buffer emits nothing.
                            val count = samples.remaining()
                            if (count == 0) return
                            var sum = 0.0
                            while (samples.hasRemaining()) {
                                // Each sample is scaled into -1..1 before squaring. For example, a
                                // buffer holding only 16384 gives sqrt(0.25) = 0.5.
                                val sample = samples.get() / 32768.0
                                sum += sample * sample
                            }
                            onAmplitude(sqrt(sum / count))
                        }
                    })))
                    .build()
            }.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            // Passing true lets the player handle audio focus itself, which is where the
            // focus-loss pause logged by the listener comes from. The network wake mode keeps
            // streaming while the screen is off.
            return ExoPlayer.Builder(act)
                .setRenderersFactory(renderersFactory)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    true
                )
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build()
        }

        /**
         * Returns only an existing manager, so it never creates one.
         */
        fun getInstance(key: PlayerScene = PlayerScene.HomeFrag): LfExoPlayerManager? {
            return instances[key]
        }

        fun instance(): LfExoPlayerManager = getOrCreate()

        fun instanceOrNull(): LfExoPlayerManager? = getInstance()

        fun getOrCreate(key: PlayerScene = PlayerScene.HomeFrag): LfExoPlayerManager {
            // A new manager is bound to whatever activity is current at the time of the call.
            return instances.getOrPut(key) { LfExoPlayerManager(BaseActivity.currentActivity(), key) }
        }
    }

    /**
     * The per-program playback record cached in the manager's states. It holds only the position
     * and flags; the position is copied back by refreshProgress.
     */
    class PlaybackState(val recommend: HomeRecommend) {
        var positionMs: Long = recommend.programCurrentTime
        /**
         * New states start paused until play(), resume or the listener says otherwise.
         */
        var paused: Boolean = true
        var collected: Boolean = recommend.isCollect
        var liked: Boolean = recommend.isLike
        private val sources: List<List<RecommendSource>?> = recommend.sources ?: emptyList()
        private val audios: List<RecommendAudio> = recommend.programAudios ?: emptyList()
        /**
         * Flattens the per-track source lists into one, skipping null lists. speakerIdAtPosition
         * matches their start times against the whole-program position.
         */
        private val flatSources: List<RecommendSource> = sources.flatMap { it ?: emptyList() }

        /** Start offset of every audio track within the program, followed by the total length. */
        val trackOffsets: List<Long> = audios.runningFold(0L) { acc, audio -> acc + audio.duration }

        val progressPercent: Float
            get() = recommend.processPercent(positionMs)

        val remainingMs: Long
            get() = recommend.programTimeLength - positionMs

        /** Paused: nobody speaks, so the host names are hidden. */
        val isSilent: Boolean
            get() = paused

        val speakerId: Long
            get() = speakerIdAtPosition() ?: flatSources.firstOrNull()?.speakerId ?: 0L

        fun currentSpeakers(): List<*>? {
            // Subtracts track durations until the position falls inside a track. With [60000,
            // 30000] and position 70000, it returns the second track's speakers. Streams always
            // return the first track's speakers, and a position past every track gives an empty
            // list.
            var remaining = positionMs
            for (audio in audios) {
                if (remaining > audio.duration && recommend.isStreaming != true) {
                    remaining -= audio.duration.toLong()
                    continue
                }
                return audio.speakers
            }
            return emptyList<Any>()
        }

        fun speakerIdAtPosition(): Long? {
            // Looks 320 ms ahead. A source starting at 10300 already counts at position 10000,
            // because 10300 <= 10320.
            return flatSources.lastOrNull { it.startTime <= positionMs + 320 }?.speakerId
        }

        /**
         * Reads and writes the owning manager's playbackSpeed field only. The player's speed
         * changes only through changeSpeed.
         */
        var speed: Float
            get() = owner().playbackSpeed
            set(value) {
                owner().playbackSpeed = value
            }

        private fun owner(): LfExoPlayerManager =
            instances.values.firstOrNull { it.states[recommend.programId] === this } ?: getOrCreate()

        val volume: Float
            get() {
                val audioManager = BaseActivity.currentActivity().getSystemService(AudioManager::class.java)!!
                val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val streamMinVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
                // The stream volume's position between its minimum and maximum. For example, with
                // min 0, max 15 and volume 5, the result is 5/15, about 0.33.
                return asFloat(streamVolume - streamMinVolume) / (streamMaxVolume - streamMinVolume)
            }
    }

    /**
     * An immutable view of one moment of playback. The sentence indexes are computed once, at
     * construction, from the position it carries.
     */
    class PlaybackSnapshot(
        val playIndex: Int,
        val positionMs: Long,
        private val deepdiveId: String?,
        private val contentIdEn: String?,
        private val contentIdCn: String?,
        val sentences: List<SubtitleObj>?,
        private val homeSentences: List<SubtitleObj>?,
        val rightUpTitle: String?,
        val rightUpProgramId: Long?,
        val openingDuration: Long,
        val programId: Long,
        val durationMs: Long,
        val programName: String?,
        val albumName: String?
    ) {
        /**
         * Subtitle start times are measured after the opening, so openingDuration is added. With
         * opening 3000, starts [0, 2000, 5000] and position 6000, the index is 1; with no match it
         * is -1, and the sentence is null.
         */
        val sentenceIndex: Int = sentences?.indexOfLast { openingDuration + it.start <= positionMs } ?: -1
        private val currentSentence: SubtitleObj? = sentences?.getOrNull(sentenceIndex)
        private val homeSentenceIndex: Int =
            homeSentences?.indexOfLast { openingDuration + it.start <= positionMs } ?: -1
        val currentHomeSentence: SubtitleObj? = homeSentences?.getOrNull(homeSentenceIndex)

        val hasEnglish: Boolean
            get() = contentIdEn != null

        val contentId: String?
            get() = contentIdEn ?: contentIdCn
    }

    enum class PlayerScene {
        HomeFrag,
        Onboarding;

        /**
         * A mutable property on each enum constant, so its value is shared by every user of that
         * scene in the process. It starts at 1.
         */
        var dataMsgType: Byte = 1
    }
}
