/*
 * When dismissal is enabled and the view is visible, waits 100 ms, then requests focus and shows
 * the soft keyboard.
 */
package app.host

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

class DelayedDismissTask(
	private val dismissEnabled: Boolean,
	private val visible: Boolean,
	private val focusRequester: FocusRequester,
	private val keyboardController: SoftwareKeyboardController?
) {
	suspend fun run() {
		if (!dismissEnabled || !visible) return
		delay(100)
		focusRequester.requestFocus()
		// With a null controller, focus is still requested but no keyboard is shown.
		keyboardController?.show()
	}
}
