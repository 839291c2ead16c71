/*
 * Runs onFirst and then onSecond, only when both flags are true; otherwise it does nothing.
 */
package app.host

class PairedCallbackTask(
	private val first: Boolean,
	private val second: Boolean,
	private val onFirst: () -> Unit,
	private val onSecond: () -> Unit
) {
	fun run() {
		if (first && second) {
			onFirst()
			onSecond()
		}
	}
}
