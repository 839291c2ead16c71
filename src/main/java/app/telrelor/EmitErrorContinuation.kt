/*
 * Consumes the VA tip while an optional loading signal is raised, and reports any failure to
 * onDone.
 */
package app.telrelor

import app.lifecycle.fragment.CoroutineContextProvider
import app.ui.TipKind
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private suspend fun emitError(scope: CoroutineScope, busy: CoroutineContextProvider?, onDone: (Exception) -> Unit) {
    try {
        busy?.let { EventViewModel.loadingFlow.emit(it) }
        TipsHelper.consumeTip(TipKind.VA)
    } catch (err: Exception) {
        // If the scope was cancelled, this rethrows the cancellation, so onDone never receives it.
        scope.ensureActive()
        onDone(err)
    } finally {
        // Emitting null in finally clears the loading signal after success, failure or
        // cancellation.
        busy?.let { EventViewModel.loadingFlow.emit(null) }
    }
}
