package com.cynolin.laifufm.ui.voice

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * State of the talk to the AI host: recording, then waiting for the reply, then playing it, then
 * idle again. The last move is kept on [stateFlow] with the state it left.
 */
object BleRecorder {
    enum class RecordState { Idle, Recording, WaitResp, Playing }

    class StateChange(val oldState: RecordState, val newState: RecordState)

    val state = MutableStateFlow(RecordState.Idle)
    val stateFlow = MutableStateFlow(StateChange(RecordState.Idle, RecordState.Idle))

    /** Whether the player was playing when the current recording began. */
    var wasPlaying: Boolean = false
        private set

    /** True while the hold-to-talk (VUI) control is the one recording. */
    var isVuiMode: Boolean = false

    fun beginRecording(wasPlaying: Boolean) {
        this.wasPlaying = wasPlaying
        transitionTo(RecordState.Recording)
    }

    fun resetState() = transitionTo(RecordState.Idle)

    fun transitionTo(newState: RecordState) {
        val old = state.value
        if (old == newState) return
        state.value = newState
        stateFlow.value = StateChange(old, newState)
    }
}
