/*
 * Passes a given string unchanged to the view model's setInputText.
 */
package app.host

class ManualInputBinder(private val receiver: CreateProgramViewModel) {
	fun onManualInput(p0: String) {
		receiver.setInputText(p0)
	}
}
