package com.cynolin.laifufm.ui.voice

/**
 * Pairs a received header with its payload. Both parts are required.
 */
data class WsRecvDataMsg(val header: WsRecvHeader, val payload: WsRecvData)
