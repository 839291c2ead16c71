/*
 * Runs the discover main request in a coroutine: it emits the progress object to
 * EventViewModel.falseFlow, reports a search click, fetches DiscoverApi.getMain() into state, and
 * emits null in finally once the request ends.
 */
package discover

import androidx.compose.runtime.MutableState
import app.lifecycle.fragment.CoroutineContextProvider
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.DiscoverApi
import com.cynolin.laifufm.util.DiscoverMainResp
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

// Loads the discover main data, publishing the progress object while it runs and clearing it afterwards.
internal suspend fun CoroutineScope.discoverLoad(
    progress: CoroutineContextProvider?,
    onError: (Exception) -> Unit,
    state: MutableState<DiscoverMainResp?>,
) {
    try {
        progress?.let { EventViewModel.falseFlow.emit(it) }
        ClickReporter.instance.reportSearchClick()
        val resp = DiscoverApi.getMain()
        state.storeMainResp(resp)
    } catch (e: Exception) {
        // If the scope was cancelled, this rethrows, so cancellation never reaches onError.
        ensureActive()
        onError(e)
    } finally {
        progress?.let { EventViewModel.falseFlow.emit(null) }
    }
}
