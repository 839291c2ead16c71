package com.cynolin.laifufm.api

import app.ui.AppLogger
import com.cynolin.laifufm.ui.voice.WsProgInfo
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod

object CreateChatApi : BaseApi(null) {
    const val BASE_PATH = ""

    override fun basePath(): String = BASE_PATH

    /**
     * Posts req as a JSON body to create_chat/create. The parsed ApiResp<WsProgInfo> gives the
     * result.
     */
    suspend fun createChat(req: CreateChatCreateReq): WsProgInfo {
        // Logs req through its toString at info level before sending.
        AppLogger.logInfo("CreateChatApi", "[HTTP_REQ] create_chat/create body=$req")
        val url = buildUrl("create_chat/create", "")
        val params = HttpRequestBuilder()
        params.setJsonBody(req)
        return requestSuspend(url, HttpMethod.Post, CreateChatResponseType(), params, false)
    }
}
