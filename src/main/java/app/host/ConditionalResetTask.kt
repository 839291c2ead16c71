/*
 * Clears the fragment's voice player to null, only when enabled.
 */
package app.host

class ConditionalResetTask(
	private val enabled: Boolean,
	private val host: CustomHostFrag
) {
	fun run() {
		if (enabled) CustomHostFrag.setVoicePlayer(host, null)
	}
}
