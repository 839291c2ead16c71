/*
 * Extension functions that decode a WsRecvData's metadata JSON into CreateChatSessionMeta or
 * WsProgInfo using the Gson from BitmapSaver.gson(), returning null when metadata is null or
 * parsing throws.
 */
package app.audio

import app.lifecycle.fragment.BitmapSaver
import com.cynolin.laifufm.ui.voice.CreateChatSessionMeta
import com.cynolin.laifufm.ui.voice.WsProgInfo
import com.cynolin.laifufm.ui.voice.WsRecvData

fun WsRecvData.parseCreateChatSessionMeta(): CreateChatSessionMeta? =
    metadata?.let {
        runCatching {
            BitmapSaver.gson().fromJson(it, CreateChatSessionMeta::class.java)
        }.getOrNull()
    }

fun WsRecvData.parseWsProgInfo(): WsProgInfo? =
    metadata?.let {
        runCatching {
            BitmapSaver.gson().fromJson(it, WsProgInfo::class.java)
        }.getOrNull()
    }
