package com.cynolin.laifufm.ui.voice

import com.cynolin.laifufm.api.BaseApi

/** The one voice WebSocket of the app (on the API host, path /voice/ws) and the recorder that talks over it. */
object VoiceMessenger {
    private val recorder = VoiceRecorder()
    private val session = WsSession { "${BaseApi.wsHost}/voice/ws" }

    fun messageSender(): VoiceRecorder = recorder

    fun apiSession(): WsSession = session
}
