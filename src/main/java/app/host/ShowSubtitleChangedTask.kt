package app.host

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class ShowSubtitleChangedTask(
	private val text: String,
	private val state: MutableState<TextFieldValue>
) {
	fun run() {
		// Skips equal text to keep the selection; otherwise the cursor lands after the last
		// character, e.g. 3 for "abc".
		if (text != CustomHostFrag.readTextValue(state).text) {
			CustomHostFrag.updateTextState(
				state,
				TextFieldValue(text = text, selection = TextRange(text.length))
			)
		}
	}
}
