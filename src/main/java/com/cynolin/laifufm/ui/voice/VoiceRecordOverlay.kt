package com.cynolin.laifufm.ui.voice

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.lifecycle.fragment.BitmapSaver
import app.util.PermissionRequester
import com.cynolin.laifufm.util.HostInfoEdit
import com.github.dravedor.utils.ui.appScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/**
 * Hold-to-talk on [view]: pressing records the mic to the AI host over the voice WebSocket
 * (VoiceMessenger's VoiceRecorder), releasing sends it, releasing outside the button cancels it.
 * RECORD_AUDIO is asked through [permission] first. While recording, an AudioWaveView that follows
 * the mic level is handed to the [setAddOverlay] block, and back to [setRemoveOverlay] at the end.
 * [from] and [mode] are the caller's click-log source and mode.
 */
class VoiceRecordOverlay(
    private val scene: LfExoPlayerManager.PlayerScene,
    private val view: View,
    private val permission: PermissionRequester,
    val from: Int,
    private val voiceScene: VoiceScene? = null,
    val mode: Int = 0,
) {
    private var addOverlay: (View) -> Unit = {}
    private var removeOverlay: (View) -> Unit = {}
    private var waveView: AudioWaveView? = null
    private var levelJob: Job? = null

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
                val activity = v.context as? FragmentActivity ?: return false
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
        sharedRecorder.speakingFlow.value = true
        val wave = AudioWaveView(view.context)
        waveView = wave
        addOverlay(wave)
        levelJob = appScope.launch(Dispatchers.Main) {
            recorder.amplitudeFlow.collect { wave.setTargetAmplitude(it.toFloat()) }
        }
    }

    private fun finish(cancel: Boolean) {
        val wave = waveView ?: return
        val recorder = VoiceMessenger.messageSender()
        if (cancel) recorder.markCancelRequested()
        recorder.stopCapture()
        levelJob?.cancel()
        levelJob = null
        waveView = null
        removeOverlay(wave)
        sharedRecorder.speakingFlow.value = false
    }

    /** Talk state shared by every speak button. */
    class Recorder {
        /** True while a speak button records. */
        val speakingFlow = MutableStateFlow(false)
        val voiceEvents: Flow<Boolean> get() = speakingFlow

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
        val sharedRecorder = Recorder()
        private val session = Session()

        fun getInstance(): Recorder = sharedRecorder

        fun manager(): Recorder = sharedRecorder

        fun currentSession(): Session = session

        /** Every message the voice WebSocket receives. */
        fun voiceEvents(): Flow<WsRecvDataMsg> = VoiceMessenger.apiSession().messages

        /** Cloned voices: messages whose action is "voice", the value being the voice. */
        fun voiceResults(): Flow<HostInfoEdit.Voice> = voiceEvents()
            .filter { it.payload.action == "voice" }
            .mapNotNull { runCatching { BitmapSaver.gson().fromJson(it.payload.value, HostInfoEdit.Voice::class.java) }.getOrNull() }

        fun voiceResultFlow(): Flow<HostInfoEdit.Voice> = voiceResults()

        /** Host names the AI proposes: messages whose action is "host_name", the value being the name. */
        fun hostNameFlow(): Flow<String> = voiceEvents()
            .filter { it.payload.action == "host_name" }
            .mapNotNull { runCatching { it.payload.value.asString }.getOrNull() }
    }
}
