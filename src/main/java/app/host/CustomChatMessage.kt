/*
 * Chat message value whose omitted extras default to no quick options, an empty footer and no skip
 * action.
 */
package app.host

data class CustomChatMessage(val text: String, val isUser: Boolean, val quickOptions: List<String> = emptyList(), val footer: String = "", val showSkipAction: Boolean = false)
