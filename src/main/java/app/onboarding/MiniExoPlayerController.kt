/*
 * Wraps a lazily created ExoPlayer for short onboarding clips and exposes its events as flows. The
 * player is built on first access of player, and its listener feeds volumeFlow, endPlayFlow and
 * playingState. The controller registers on the activity lifecycle, so the player is stopped and
 * released when the activity is destroyed. urls keeps the last playlist so that error reports can
 * name the failing source.
 */
package app.onboarding

import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.lifecycle.fragment.HostContext
import app.ui.AppLogger
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.github.dravedor.utils.ui.BaseActivity
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class MiniExoPlayerController(
    act: BaseActivity
) : DefaultLifecycleObserver {

    /**
     * This flow has no replay and 10 buffered slots with DROP_OLDEST, so tryEmit never fails. A
     * burst of volume samples keeps only the newest 10 for slow collectors.
     */
    val volumeFlow: MutableSharedFlow<Double> = MutableSharedFlow(0, 10, BufferOverflow.DROP_OLDEST)

    // 播放结束事件
    val endPlayFlow: MutableSharedFlow<Unit> = MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST)

    /**
     * Being a StateFlow, it holds the last value and skips repeats, so collectors see only real
     * changes between playing and not playing.
     */
    val playingState: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Replaced by each play call. It is used only as a fallback when the current media item has no
     * URI.
     */
    private var urls: List<String> = emptyList()

    /**
     * Using a lazy lets release() check isInitialized and avoid building a player just to tear it
     * down.
     */
    private val playerLazy = lazy { createPlayer(act) }

    val player: ExoPlayer
        get() = playerLazy.value

    init {
        // Without this registration onDestroy is never called and the player would outlive the
        // activity.
        act.lifecycle.addObserver(this)
    }

    fun setMuted(muted: Boolean) {
        player.volume = if (muted) 0f else 1f
    }

    fun playRawResource(resId: Int, ctx: HostContext) {
        val uri = "android.resource://${ctx.hostContext.packageName}/$resId"
        urls = listOf(uri)
        player.setMediaItem(MediaItem.fromUri(Uri.parse(uri)))
        player.prepare()
        player.play()
    }

    fun playUrl(url: String) = playUrls(listOf(url))

    fun playUrls(urls: List<String>) {
        AppLogger.logInfo("MiniExoPlayer", "play urlCount=${urls.size}")
        this.urls = urls
        // This replaces the whole playlist instead of appending to it, and playback starts at the
        // first item.
        player.setMediaItems(urls.map { MediaItem.fromUri(it) })
        player.prepare()
        player.play()
    }

    private fun createPlayer(act: BaseActivity): ExoPlayer =
        LfExoPlayerManager.buildPlayer(act) { vol ->
            // Miniplayer 音量一律回灌到 volumeFlow
            volumeFlow.tryEmit(vol.toDouble())
        }.apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // tryEmit 非阻塞，buffer 满时丢弃最旧的事件
                    if (playbackState == Player.STATE_ENDED) {
                        AppLogger.logInfo("MiniExoPlayer", "STATE_ENDED -> endPlay.tryEmit (replay=0; subscribe before emit)")
                        // This fires once per completed playlist, since STATE_ENDED is reached
                        // after the last item.
                        endPlayFlow.tryEmit(Unit)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // 记录错误并上报出错的链接
                    val code = error.errorCode
                    val typeName = PlaybackException.getErrorCodeName(code)
                    AppLogger.logWarning("MiniExoPlayer", error, "onPlayerError code=$code name=$typeName")
                    runCatching {
                        // The failing source is taken from the current item's URI first. If that
                        // is missing, the code falls back to the remembered list at the current
                        // index, and getOrNull yields null when the index is out of range.
                        val failedUrl = (this@apply.currentMediaItem?.localConfiguration?.uri?.toString()
                            ?: urls.getOrNull(this@apply.currentMediaItemIndex))
                        val errorMsg = "code=$code name=$typeName msg=${error.message}"
                        ClickReporter.grayErrorReport(
                            2,
                            LfExoPlayerManager.getInstance()?.currentItem?.recommend?.programId,
                            errorMsg,
                            failedUrl
                        )
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // A stop also emits 0.0 so that volume observers fall back to silence instead
                    // of holding the last level.
                    if (!isPlaying) volumeFlow.tryEmit(0.0)
                    playingState.tryEmit(isPlaying)
                }
            })
        }


    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        release()
    }

    fun release() {
        // Stop and release each run in their own runCatching, so a failing stop still lets release
        // run.
        if (playerLazy.isInitialized()) {
            runCatching { player.stop() }
            runCatching { player.release() }
        }
    }

}
