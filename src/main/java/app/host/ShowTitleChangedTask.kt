/*
 * Copies new title text into a text-field state and puts the cursor after the last character.
 */
package app.host

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class ShowTitleChangedTask(
	private val text: String,
	private val state: MutableState<TextFieldValue>
) {
	fun run() {
		// Equal text is skipped, which keeps the current selection; "hi" gives a cursor at 2.
		if (text != state.value.text) {
			state.value = (
				TextFieldValue(text = text, selection = TextRange(text.length))
			)
		}
	}
}
