/*
 * Cancels the current create request through ProgramApi, then stops the presenter's pending job,
 * clears the stream state and presents a fresh VaCreateProgress. The falseFlow busy signal
 * surrounds the work, and failures go to onDone.
 */
package app.telrelor

import app.lifecycle.fragment.CoroutineContextProvider
import com.cynolin.laifufm.api.ProgramApi
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private suspend fun sendRequest(conts: CoroutineScope, busy: CoroutineContextProvider?, onDone: (Exception) -> Unit, vm: VaCreateCasePresenter) {
    try {
        busy?.let { EventViewModel.falseFlow.emit(it) }
        val request = ProgramApi
        request.cancelCreate(vm.createId, vm.streamProgramId)
        vm.pendingJob?.cancel()
        // Reset after cancelling, so no reference to the stopped job remains.
        vm.pendingJob = null
        vm.clearStreamStateStatic()
        vm.presentState(vm.state, VaCreateProgress())
    } catch (err: Exception) {
        // Cancellation of conts propagates instead of reaching onDone.
        conts.ensureActive()
        onDone(err)
    } finally {
        busy?.let { EventViewModel.falseFlow.emit(null) }
    }
}
