/*
 * Asks the album API whether play or subscribe counts changed and publishes the answer through a
 * shared state flow. refreshStats runs one request at a time on the app scope, cancelling the one
 * before it. Consumers read the flow and call resetStatsChanged once they have acted on a true
 * value.
 */
package app.telrelor

import app.lifecycle.fragment.AppDispatchers
import app.lifecycle.fragment.CoroutineContextProvider
import app.ui.AppLogger
import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.appScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import com.github.dravedor.utils.ui.exceptionHandler

object AlbumStatsRefresher {
    /**
     * Stays true after a refresh reports a change, until resetStatsChanged or a logged-out refresh
     * clears it.
     */
    private val statsChangedFlow = MutableStateFlow(false)
    private var statsJob: Job? = null

    fun getStatsChangedFlow() = statsChangedFlow

    fun resetStatsChanged() {
        statsChangedFlow.value = false
    }

    fun refreshStats() {
        // When logged out, drop any request in flight and clear the flag, so no stale change is
        // reported.
        if (!UserProfile.isLogin) {
            statsJob?.cancel()
            statsJob = null
            statsChangedFlow.value = false
            return
        }

        // Cancelling first means only the latest request can write the flag.
        statsJob?.cancel()
        val scope = appScope
        val onError = exceptionHandler
        val showProgress: CoroutineContextProvider? = null
        statsJob = scope.launch(AppDispatchers.IO) {
            try {
                // Publish the loading state, if any, while the request runs
                if (showProgress != null) EventViewModel.loadingFlow.emit(showProgress)
                val resp =AlbumApi.fetchStats()
                val isPlayCountChanged = resp.isPlayCountChanged
                val isSubscribeCountChanged = resp.isSubscribeCountChanged
                AppLogger.logVerbose("jsmith", "isPlayCountChanged: ${isPlayCountChanged},isSubscribeCountChanged:${isSubscribeCountChanged}")
                // Either change is enough, e.g. play false and subscribe true gives true.
                statsChangedFlow.value = isPlayCountChanged || isSubscribeCountChanged
            } catch (e: Exception) {
                // Rethrows the cancellation when a newer refresh cancelled this job, so that case
                // never reaches onError.
                ensureActive()
                onError(e)
            } finally {
                if (showProgress != null) EventViewModel.loadingFlow.emit(null)
            }
        }
    }
}
