/*
 * Collects page indices and sets the shown state to false once any page other than the initial one
 * is selected; going back to the initial page does not set it true again.
 */
package app.telrelor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class PageChangeCollector(
    private val initialPage: Int, private val showState: MutableState<Boolean>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        onPageSelected(value)
    }

    private suspend fun onPageSelected(page: Int) {
        if (page != initialPage) {
            if (showState.value) showState.value = false
        }
    }
}
