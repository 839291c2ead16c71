package com.cynolin.laifufm.ui.voice

/**
 * Holds a session id, a round number and two completion flags. Every field is nullable and
 * defaults to null.
 */
data class CreateChatSessionMeta(
    val sessionId: String? = null,
    val round: Int? = null,
    val round1Complete: Boolean? = null,
    val round2Complete: Boolean? = null
)
