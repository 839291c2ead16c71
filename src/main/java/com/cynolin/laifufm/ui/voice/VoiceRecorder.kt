package com.cynolin.laifufm.ui.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import app.audio.AudioConfig
import app.audio.AudioPolicy
import app.audio.LevelMeter
import app.host.CreateProgramViewModel
import app.ui.AppLogger
import com.cynolin.laifufm.api.ClickReporter
import com.github.dravedor.utils.ui.appScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Manages audio capture (mic PCM) and text-input sessions, sending
 * the corresponding WebSocket state and data messages.
 */
class VoiceRecorder {

 /**
  * Must be set by startSession or sendText before getSceneHandler, isOnboarding or resolveWsType
  * is called.
  */
 private lateinit var scene: LfExoPlayerManager.PlayerScene

 /** Host voice scene of the current session, if any. */
 private var hostMode: VoiceScene? = null

 // --- AudioRecord state ---

 private var audioRecord: AudioRecord? = null
 private var capturing = false

 // --- Text-input state ---

 private var textPayload: ByteArray? = null
 private var textWsType: Byte = 2
 private var jsSceneCode: Int = 3

 // --- State-message fields ---

 /** Timestamp (ms) when beginSession was called. */
 private var lastStartTime: Long = 0L
 /** Set when the session is cancelled by a recorder state change. */
 private var cancelRequested: Boolean = false
 /** Snapshot of LfExoPlayerManager.PlaybackState captured at session start in the HomeFrag scene. */
 private var homeState: LfExoPlayerManager.PlaybackState? = null

 // --- Amplitude ---

 private val _amplitude = MutableSharedFlow<Double>(0, extraBufferCapacity = 10, onBufferOverflow = BufferOverflow.DROP_OLDEST)
 val amplitudeFlow: MutableSharedFlow<Double> get() = _amplitude
 /**
  * With DROP_OLDEST and 10 extra slots, tryEmit never fails; slow collectors just miss older
  * levels.
  */
 private val amplitudeMeter = LevelMeter(0L, _amplitude::tryEmit)

 // --- Log tag ---

 private val tag = VoiceRecorder::class.java.simpleName

 // --- Recorder-state watcher ---

 /** Coroutine Job that watches the recorder state flow. */
 private var stateDiffJob: Job? = null

 // --- Shared LfExoPlayerManager accessor ---

 fun getSceneHandler() = LfExoPlayerManager.getOrCreate(scene)

 /** Return the JS-side scene code set by [startSession] / [sendText]. */
 fun getSceneCode(): Int = jsSceneCode

 // --- Public API ---

 /**
 * Start a mic-capture session with [scene].
 */
 fun startSession(
 ws: WsSession,
 scene: LfExoPlayerManager.PlayerScene,
 hostMode: VoiceScene?
 ) {
 this.hostMode = hostMode
 this.scene = scene
 this.textPayload = null
 this.jsSceneCode = 3
 beginSession(ws)
 }

 /**
 * Send [text] as a text-mode session.
 */
 fun sendText(
 ws: WsSession,
 scene: LfExoPlayerManager.PlayerScene,
 text: String,
 wsType: Byte,
 jsScene: Int?,
 hostMode: VoiceScene?
 ) {
 // The hostMode argument is used only for the click report below, so resolveWsType falls through
 // to textWsType.
 this.hostMode = null // clear stale host mode
 this.scene = scene
 val json = JSONObject()
 json.put("text", text)
 jsScene?.let { json.put("scene", it) }
 textPayload = json.toString().toByteArray()
 textWsType = wsType
 jsSceneCode = when {
 // jsScene 1 maps to 2, and any other value, including null, maps to 1. Mic sessions use 3.
 jsScene == 1 -> 2
 else -> 1
 }
 AppLogger.logInfo(tag, "[WS_OUT_PREPARE_TEXT] scene=$scene wsType=${resolveWsType()} jsScene=$jsScene textLength=${text.length} textPreview=${truncateForPreview(text)} payload=${String(textPayload!!)}")
 beginSession(ws)
 if (hostMode != null) {
 ClickReporter.subscribeClick(hostMode.log47Type, hostMode == VoiceScene.CustomHostFewShot)
 }
 }

 /**
 * Stop the AudioRecord when the audio policy allows it; the instance is kept for reuse.
 */
 fun stopRecording() {
 if (AudioPolicy.shouldStop(isRecordingActive())) {
 val record = audioRecord
 if (record != null && record.state == AudioRecord.STATE_INITIALIZED) {
 try {
 record.stop()
 } catch (e: IllegalStateException) {
 AppLogger.logWarning(tag, e, "stop failed on AudioRecord")
 }
 }
 }
 }

 /**
 * Stop the PCM capture loop and the mic.
 */
 fun stopCapture() {
 // The loop checks this flag only between reads, so it ends after the current read returns.
 capturing = false
 stopRecording()
 }

 // --- Private ---

 private fun beginSession(ws: WsSession) {

 // Mark recording start with the current play state, then pause playback
 BleRecorder.beginRecording(getSceneHandler().isPlayerPlaying)
 // beginRecording must read isPlayerPlaying before the pause below; in the other order it would
 // always see playback stopped.
 val handler = getSceneHandler()
 handler.pausePlayback()
 val needMic = AudioPolicy.needsMic(textPayload)
 if (needMic) {
 if (!startRecording()) {
 AppLogger.logDebug(tag, "Cannot start mic capture; aborting record session")
 // Returns before any coroutine is launched, so no start or end state message is sent for this
 // session.
 BleRecorder.resetState()
 return
 }
 } else {
 stopRecording()
 }

 // Text sessions leave this false, so a stale PCM loop from an earlier session exits.
 capturing = needMic

 // Reset cancel state for this session
 lastStartTime = System.currentTimeMillis()
 cancelRequested = false
 // Only HomeFrag sessions carry real playback fields; other scenes send programId 0, volume 0.5
 // and speed 1.0.
 homeState = if (scene == LfExoPlayerManager.PlayerScene.HomeFrag) {
 handler.currentItem
 } else {
 null
 }

 // Launch coroutine for the entire session lifecycle
 appScope.launch {
 AppLogger.logInfo(tag, "[WS_OUT_STATE] type=start scene=$scene")
 ws.sendBytes(buildStateMessage(starting = true))
 // Read once, so a later startSession or sendText that replaces textPayload cannot switch this
 // coroutine between text and PCM mode.
 val payloadSnapshot = textPayload
 if (payloadSnapshot != null) {
 AppLogger.logInfo(tag, "[WS_OUT_DATA] mode=text wsType=${resolveWsType()} seq=0 payloadLen=${payloadSnapshot.size}")
 ws.sendBytes(buildDataMessage(payloadSnapshot, 0L))
 return@launch
 }

 // Audio mode: PCM capture loop
 val record = createAudioRecord()
 if (record == null) {
 AppLogger.logDebug(tag, "AudioRecord unavailable during PCM read loop")
 return@launch
 }
 val bufferSize = AudioConfig.bufferSize()
 val buf = ByteArray(bufferSize)
 var seq = 0L
 while (capturing) {
 val read = record.read(buf, 0, bufferSize)
 if (read > 0) {
 // Copy only the bytes read, because buf is reused by the next read while the sent message may
 // still hold this array.
 val data = buf.copyOf(read)
 amplitudeMeter.measureBytes(data)
 // Logs every 25th chunk: seq 0, 25, 50, and so on.
 if (seq % 25L == 0L) {
 AppLogger.logInfo(tag, "[WS_OUT_DATA] mode=pcm wsType=${resolveWsType()} seq=$seq payloadLen=${data.size}")
 }
 ws.sendBytes(buildDataMessage(data, seq++))
 }
 }
 }.invokeOnCompletion { throwable ->
 onSessionEnd(ws, throwable)
 }

 // Watch recorder state to cancel the session
 stateDiffJob?.cancel()
 // Only one watcher runs at a time. It sends a cancel state only for an Idle reached from WaitResp
 // or Playing, and it stops at the first Idle.
 stateDiffJob = appScope.launch {
 BleRecorder.stateFlow.collect { st ->
 if (st.newState == BleRecorder.RecordState.Idle) {
 if (st.oldState == BleRecorder.RecordState.WaitResp || st.oldState == BleRecorder.RecordState.Playing) {
 markCancelRequested()
 // The cancel also ends the PCM loop, so no audio follows the cancel frame.
 stopCapture()
 AppLogger.logInfo(tag, "[WS_OUT_STATE] type=cancel_by_state scene=$scene")
 ws.sendBytes(buildStateMessage(starting = false))
 }
 // Stop watching once the recorder is idle
 stateDiffJob?.cancel()
 }
 }
 }
 }

 /** Invoked when the session coroutine completes or is cancelled. */
 private fun onSessionEnd(ws: WsSession, throwable: Throwable?) {
 // Send state=end or state=cancel based on cancellation
 val stateType = if (isCancelling()) "cancel" else "end"
 AppLogger.logInfo(tag, "[WS_OUT_STATE] type=$stateType scene=$scene")
 ws.sendBytes(buildStateMessage(starting = false))
 if (isCancelling() && (System.currentTimeMillis() - lastStartTime) < 1000) {
 // Also report vui stop
 if (hostMode?.isVui == true) {
 ClickReporter.viewMoreClick(hostMode!!.log40Type, "4")
 }
 }
 // Resume playback when a VUI recording is cancelled
 if (isCancelling() && BleRecorder.isVuiMode) {
 getSceneHandler().resumePlayback()
 }
 // Don't flip to WaitResp if onboarding or cancelling
 if (isOnboarding() || isCancelling()) {
 BleRecorder.resetState()
 } else {
 BleRecorder.transitionTo(BleRecorder.RecordState.WaitResp)
 }
 }

 /** Mark cancellation flag so onSessionEnd sends state=cancel. */
 fun markCancelRequested() {
 cancelRequested = true
 }

 /** Return true if current session should be treated as a cancel. */
 fun isCancelling(): Boolean {
 if (textPayload != null) return false
 // A session counts as cancelled when cancelRequested is set or when it ends within 1000 ms of
 // beginSession, so a very short mic press reports cancel. Text sessions never count as cancelled.
 return cancelRequested || (System.currentTimeMillis() - lastStartTime) < 1000L
 }

 /** True when current session is for onboarding (suppresses WaitResp). */
 fun isOnboarding(): Boolean = scene == LfExoPlayerManager.PlayerScene.Onboarding

 /**
 * Resolve the WS data type [Byte] by priority:
 * 1. Host mode (customVui → custom VUI type, others → wsDataType)
 * 2. Text mode ([textWsType])
 * 3. LfExoPlayerManager scene [PlayerScene.dataMsgType]
 */
 fun resolveWsType(): Byte {
 // CustomHostVui must be checked before the general host branch, which would otherwise return its
 // wsDataType.
 if (hostMode == VoiceScene.CustomHostVui) {
 return CreateProgramViewModel.getCurrentRoundCode()
 }
 if (hostMode != null) {
 return hostMode!!.wsDataType
 }
 return if (textPayload != null) textWsType else scene.dataMsgType
 }

 private fun buildStateMessage(starting: Boolean): ByteArray {
 val saved = homeState
 val hosts = CreateProgramViewModel.hostsState()?.value
 // Speaker priority: first host, then the HomeFrag snapshot, otherwise 0.
 val speakerId = hosts?.firstOrNull()?.hostId ?: saved?.speakerId ?: 0L

 val header = if (saved != null) {
 WsSendHeader(
 saved.recommend.programId,
 System.currentTimeMillis(),
 saved.positionMs,
 saved.volume,
 saved.speed,
 speakerId
 )
 } else {
 WsSendHeader(
 0,
 System.currentTimeMillis(),
 0,
 0.5f,
 1.0f,
 speakerId
 )
 }

 // -3 = start, -2 = cancel, -1 = end
 val stateVal: Byte = when {
 starting -> -3
 isCancelling() -> -2
 else -> -1
 }
 return WsSendStateMsg(
 type = stateVal,
 header = header
 ).buildByteArray()
 }

 private fun buildDataMessage(payload: ByteArray, seq: Long): ByteArray =
 WsSendDataMsg(resolveWsType(), seq, payload.size, payload).buildByteArray()

 // --- AudioRecord ---

 @SuppressLint("MissingPermission")
 private fun createAudioRecord(): AudioRecord? {
 // Reuse existing AudioRecord if already created and in a valid state.
 val existing = audioRecord
 if (existing != null && existing.state == AudioRecord.STATE_INITIALIZED) return existing
 // Release old one if it exists but is in a bad state
 existing?.release()

 val bufferSize = AudioConfig.bufferSize()
 if (bufferSize <= 0) {
 AppLogger.logDebug(tag, "Invalid AudioRecord buffer size: $bufferSize")
 return null
 }

 // At 16000 Hz mono 16-bit the stream is 32000 bytes per second, so a 3200-byte buffer holds 100
 // ms of audio.
 val record = AudioRecord(
 MediaRecorder.AudioSource.MIC,
 16000,
 AudioFormat.CHANNEL_IN_MONO,
 AudioFormat.ENCODING_PCM_16BIT,
 bufferSize
 )
 if (record.state != AudioRecord.STATE_INITIALIZED) {
 AppLogger.logDebug(tag, "AudioRecord init failed, state=${record.state}")
 record.release()
 return null
 }
 audioRecord = record
 return record
 }

 /** True when the physical AudioRecord is actively capturing (state == RECORDSTATE_RECORDING). */
 private fun isRecordingActive(): Boolean {
 val r = audioRecord ?: return false
 return r.state == AudioRecord.STATE_INITIALIZED &&
 r.recordingState == AudioRecord.RECORDSTATE_RECORDING
 }

 /** Ensure AudioRecord is initialized and start its active capture. */
 @SuppressLint("MissingPermission")
 private fun startRecording(): Boolean {
 // When AudioPolicy declines a new start, this returns true and the session goes ahead with the
 // recorder left as it is.
 val record = if (!AudioPolicy.allowStart(true, isRecordingActive())) return true
 else createAudioRecord() ?: return false
 return try {
 record.startRecording()
 true
 } catch (e: IllegalStateException) {
 AppLogger.logWarning(tag, e, "startRecording failed, recreating AudioRecord")
 // Clearing audioRecord matters here: the failed instance may still report STATE_INITIALIZED, and
 // createAudioRecord would hand it back instead of building a new one.
 record.release()
 audioRecord = null
 val newRecord = createAudioRecord() ?: return false
 try {
 newRecord.startRecording()
 true
 } catch (e2: IllegalStateException) {
 AppLogger.logWarning(tag, e2, "startRecording retry failed")
 newRecord.release()
 audioRecord = null
 false
 }
 }
 }

 private fun truncateForPreview(text: String): String {
 val normalized = text.replace("\n", "\\n").replace("\r", "")
 // \n becomes two characters before counting; a 100-character text becomes its first 60 characters
 // plus "…".
 return if (normalized.length <= 60) normalized else "${normalized.take(60)}…"
 }

}
