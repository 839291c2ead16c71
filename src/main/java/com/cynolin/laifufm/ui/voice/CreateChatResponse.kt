package com.cynolin.laifufm.ui.voice

/**
 * Holds a lead text, a list of option strings and a footer. Every field is optional and defaults
 * to null.
 */
data class CreateChatResponse(val lead: String? = null, val options: List<String>? = null, val footer: String? =
    null)
