package com.cynolin.laifufm.ui.web

import android.net.Uri
import com.cynolin.laifufm.util.LocalData

/**
 * The app's own web pages (agreements, permissions, guidelines) follow the host setting like its
 * API hosts: with a saved API base domain (SaveHint.devApiBaseDomain) they load from its
 * /static/agreement/ pages; any other link is left as it is.
 */
object WebHosts {
    private val agreementHosts = setOf("agreement.app.example", "agreement.radio.example")

    fun follow(url: String): String {
        val base = LocalData.saveHintFlow.value.devApiBaseDomain.trimEnd('/')
        val uri = Uri.parse(url)
        if (base.isBlank() || uri.host !in agreementHosts) return url
        return "$base/static/agreement/${uri.lastPathSegment}"
    }
}
