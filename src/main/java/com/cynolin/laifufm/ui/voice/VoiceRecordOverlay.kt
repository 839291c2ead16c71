package com.cynolin.laifufm.ui.voice

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import app.lifecycle.fragment.BitmapSaver
import app.lifecycle.fragment.findActivity
import app.util.PermissionRequester
import com.cynolin.laifufm.util.HostInfoEdit
import com.github.dravedor.utils.ui.appScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

/**
 * Hold-to-talk button: while [view] is held, the mic streams to the AI host over the voice
 * WebSocket (VoiceMessenger); lifting the finger ends the turn, a cancelled touch cancels it, and
 * a turn longer than [maxSeconds] (none when negative) is ended. The companion holds what every
 * button shares: the speaking state and the messages of the WebSocket.
 */
@SuppressLint("ClickableViewAccessibility")
class VoiceRecordOverlay(
    private val scene: LfExoPlayerManager.PlayerScene,
    private val view: View,
    private val permission: PermissionRequester,
    private val maxSeconds: Int,
    private val voiceScene: VoiceScene? = null,
    val mode: Int = 2,
) {
    private var recording = false
    private val timeUp = Runnable { release(cancel = false) }
    private var addOverlay: (View) -> Unit = {}
    private var removeOverlay: (View) -> Unit = {}
    private var overlay: AudioWaveView? = null
    private var waveJob: Job? = null

    init {
        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> press()
                MotionEvent.ACTION_UP -> release(cancel = false)
                MotionEvent.ACTION_CANCEL -> release(cancel = true)
            }
            true
        }
    }

    private fun press() {
        val activity = view.context.findActivity() ?: return
        // The first touch only asks for the mic; the next hold records.
        if (!permission.hasPermission(activity)) return permission.request(activity)
        recording = true
        BleRecorder.isVuiMode = true
        VoiceMessenger.messageSender().startSession(VoiceMessenger.apiSession(), scene, voiceScene)
        if (maxSeconds > 0) view.postDelayed(timeUp, maxSeconds * 1000L)
        // The page places the wave; it follows the mic level until the hold ends.
        val wave = AudioWaveView(view.context).also { overlay = it }
        addOverlay(wave)
        waveJob = appScope.launch(Dispatchers.Main) {
            VoiceMessenger.messageSender().amplitudeFlow.collect { wave.setTargetAmplitude(it.toFloat()) }
        }
    }

    /** [block] places the recording wave shown while the button is held. */
    fun setAddOverlay(block: (View) -> Unit) { addOverlay = block }

    /** [block] takes the recording wave away when the hold ends. */
    fun setRemoveOverlay(block: (View) -> Unit) { removeOverlay = block }

    private fun release(cancel: Boolean) {
        if (!recording) return
        recording = false
        view.removeCallbacks(timeUp)
        waveJob?.cancel()
        overlay?.let(removeOverlay)
        overlay = null
        val recorder = VoiceMessenger.messageSender()
        if (cancel) recorder.markCancelRequested()
        recorder.stopCapture()
    }

    companion object {
        /** True when a hold starts recording, false when it ends; no value until the first change. */
        val speakingFlow: Flow<Boolean> =
            BleRecorder.stateFlow.map { it.newState == BleRecorder.RecordState.Recording }.distinctUntilChanged()

        /** Every message the server sends over the voice WebSocket. */
        fun voiceEvents(): Flow<WsRecvDataMsg> = VoiceMessenger.apiSession().messages

        /** What the server asks the host pages to show as a toast ("toast" messages). */
        fun hostNameFlow(): Flow<String> = voiceEvents()
            .filter { it.header.type == "toast" && it.payload.value.isJsonPrimitive }
            .map { it.payload.value.asString }

        /** The cloned voices the server makes from a recorded sample ("create" messages with a voice url). */
        fun voiceResults(): Flow<HostInfoEdit.Voice> = voiceEvents()
            .filter { it.header.type == "create" && it.payload.value.isJsonObject }
            .mapNotNull { msg ->
                BitmapSaver.gson().fromJson(msg.payload.value, HostInfoEdit.Voice::class.java)
                    .takeIf { it.voiceUrl != null }
            }
    }
}
