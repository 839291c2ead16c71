/*
 * Mutable draft of a host's editable fields, each null until set, with Voice grouping the voice
 * fields.
 */
package com.cynolin.laifufm.util

/**
 *
 * 可编辑的主播信息
 *
 */
class HostInfoEdit(
    var hostId: Long? = null,
    var name: String? = null,
    var headUrl: String? = null,
    var voice: Voice? = null,
    var personality: String? = null,
) {
    data class Voice(
        val voiceUrl: String? = null,
        val voiceId: Int? = null,
        val voiceNote: String? = null,
    )
}
