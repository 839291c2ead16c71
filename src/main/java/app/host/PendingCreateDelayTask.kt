/*
 * Waits 350 ms, then sets the shared boolean state to true.
 */
package app.host

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class PendingCreateDelayTask(private val state: MutableState<Boolean>) {
	suspend fun run() {
		delay(350)
		state.value = true
	}
}
