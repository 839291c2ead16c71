package app.host

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class ShowTitleChangedTask(
	private val text: String,
	private val state: MutableState<TextFieldValue>
) {
	fun run() {
		// Equal text is left alone so the current selection survives; new text puts the cursor at
		// the end.
		if (text != CustomHostFrag.readTextState(state).text) {
			CustomHostFrag.setTextValue(
				state,
				TextFieldValue(text = text, selection = TextRange(text.length))
			)
		}
	}
}
