package com.cynolin.laifufm.api

/**
 * 创建对话请求
 */
data class CreateChatCreateReq(
    val sessionId: String,
    val durationMinutes: Int? = null,
    val style: String? = null,
    val triggerRound: Int? = null,
    val isSkip: Boolean? = null,
)
