/*
 * Launches a coroutine in the host's scope that emits a loading context before the block runs and
 * clears it afterward. Exceptions other than cancellation go to onError, and a null context skips
 * both loading emissions.
 */
package app.host

import app.lifecycle.fragment.CoroutineContextProvider
import app.lifecycle.fragment.Dispatchers
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventFlowHost
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.exceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

interface CoroutineLauncher : EventFlowHost {
    fun launchIn(context: CoroutineContextProvider? = BaseActivity.config().loading, onError: (Throwable) -> Unit = exceptionHandler, block: suspend CoroutineScope.() -> Unit) : Job {
        return scope.launch(Dispatchers.launchContext()) {
            try {
                context?.let { EventViewModel.loadingFlow.emit(it) }
                block(this)
            } catch (e: Exception) {
                // Rethrows cancellation instead of reporting it as an error
                ensureActive()
                onError(e)
            } finally {
                // Runs in finally, so the loading state clears after success, error or
                // cancellation.
                context?.let { EventViewModel.loadingFlow.emit(null) }
            }
        }
    }
}
