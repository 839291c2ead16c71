package com.cynolin.laifufm.ui.voice

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import app.lifecycle.fragment.BitmapSaver
import app.lifecycle.fragment.findActivity
import app.util.PermissionRequester
import com.cynolin.laifufm.util.HostInfoEdit
import com.github.dravedor.utils.ui.appScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/**
 * Hold-to-talk on [view]: pressing records the mic to the AI host over the voice WebSocket
 * (VoiceMessenger's VoiceRecorder), releasing sends it, releasing outside the button or a cancelled
 * touch cancels it, and a turn longer than [maxSeconds] (none when negative) is ended. RECORD_AUDIO
 * is asked through [permission] first. While recording, an AudioWaveView that follows the mic level
 * is handed to the [setAddOverlay] block, and back to [setRemoveOverlay] at the end.
 */
class VoiceRecordOverlay(
    private val scene: LfExoPlayerManager.PlayerScene,
    private val view: View,
    private val permission: PermissionRequester,
    private val maxSeconds: Int,
    private val voiceScene: VoiceScene? = null,
    val mode: Int = 2,
) {
    private var addOverlay: (View) -> Unit = {}
    private var removeOverlay: (View) -> Unit = {}
    private var waveView: AudioWaveView? = null
    private var levelJob: Job? = null
    private val timeUp = Runnable { finish(cancel = false) }

    init {
        view.setOnTouchListener(::onTouch)
    }

    fun setAddOverlay(block: (View) -> Unit) {
        addOverlay = block
    }

    fun setRemoveOverlay(block: (View) -> Unit) {
        removeOverlay = block
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val activity = v.context.findActivity() ?: return false
                // The first press only asks for the mic; the next press records.
                if (!permission.hasPermission(activity)) permission.request(activity) else start()
            }
            MotionEvent.ACTION_UP -> {
                val bounds = Rect(0, 0, v.width, v.height)
                finish(cancel = !bounds.contains(event.x.toInt(), event.y.toInt()))
            }
            MotionEvent.ACTION_CANCEL -> finish(cancel = true)
        }
        return true
    }

    private fun start() {
        if (waveView != null) return
        val recorder = VoiceMessenger.messageSender()
        BleRecorder.isVuiMode = voiceScene?.isVui ?: true
        recorder.startSession(VoiceMessenger.apiSession(), scene, voiceScene)
        speakingFlow.tryEmit(true)
        val wave = AudioWaveView(view.context)
        waveView = wave
        addOverlay(wave)
        levelJob = appScope.launch(Dispatchers.Main) {
            recorder.amplitudeFlow.collect { wave.setTargetAmplitude(it.toFloat()) }
        }
        if (maxSeconds > 0) view.postDelayed(timeUp, maxSeconds * 1000L)
    }

    private fun finish(cancel: Boolean) {
        val wave = waveView ?: return
        view.removeCallbacks(timeUp)
        val recorder = VoiceMessenger.messageSender()
        if (cancel) recorder.markCancelRequested()
        recorder.stopCapture()
        levelJob?.cancel()
        levelJob = null
        waveView = null
        removeOverlay(wave)
        speakingFlow.tryEmit(false)
    }

    /** Sound state shared by every speak button. */
    class Recorder {
        /** Whether the player sound is muted (MuteController). */
        var muted: Boolean = false
            private set

        fun setMute(muted: Boolean) {
            this.muted = muted
        }
    }

    /** What the current talk is about: the onboarding tag it was started for, if any. */
    class Session(var tagId: Long = 0L)

    companion object {
        private val sharedRecorder = Recorder()
        private val session = Session()

        /** True when a speak button starts recording, false when it ends; changes only, no replay. */
        val speakingFlow = MutableSharedFlow<Boolean>(0, 16, BufferOverflow.DROP_OLDEST)

        fun getInstance(): Recorder = sharedRecorder

        fun currentSession(): Session = session

        /** Every message the voice WebSocket receives. */
        fun voiceEvents(): Flow<WsRecvDataMsg> = VoiceMessenger.apiSession().messages

        /** The cloned voices the server makes from a recorded sample ("create" messages with a voice url). */
        fun voiceResults(): Flow<HostInfoEdit.Voice> = voiceEvents()
            .filter { it.header.type == "create" && it.payload.value.isJsonObject }
            .mapNotNull { msg ->
                runCatching { BitmapSaver.gson().fromJson(msg.payload.value, HostInfoEdit.Voice::class.java) }
                    .getOrNull()?.takeIf { it.voiceUrl != null }
            }

        /** Host names the AI proposes: messages whose action is "host_name", the value being the name. */
        fun hostNameFlow(): Flow<String> = voiceEvents()
            .filter { it.payload.action == "host_name" }
            .mapNotNull { runCatching { it.payload.value.asString }.getOrNull() }
    }
}
