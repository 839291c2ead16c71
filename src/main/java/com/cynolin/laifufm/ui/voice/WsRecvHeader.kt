package com.cynolin.laifufm.ui.voice

/**
 * Holds a message type string and an optional program id.
 */
data class WsRecvHeader(val type: String, val programId: Long?, )
