package app.telrelor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the floating mini player shows over the page (GlobalFloatingPlayer). */
object FloatingPlayerState {
    private val visibleFlow = MutableStateFlow(false)
    val visible: StateFlow<Boolean> get() = visibleFlow

    fun show() {
        visibleFlow.value = true
    }

    fun hide() {
        visibleFlow.value = false
    }
}
