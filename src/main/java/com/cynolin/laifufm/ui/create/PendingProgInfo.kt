package com.cynolin.laifufm.ui.create

import com.cynolin.laifufm.ui.voice.WsProgInfo

/** A program made on another screen, waiting for home to show its creation card. */
object PendingProgInfo {
    var info: WsProgInfo? = null
}
