/*
 * Loads the program named in a play request, inserts it as a recommendation, moves the card index
 * onto it and primes its player item state. The loading signal is emitted before the request and
 * cleared in finally, so the indicator hides on success and on failure alike.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.CoroutineContextProvider
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.web.DeepLinkRouter
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

class RecommendLoadSuspend(
    private val loading: CoroutineContextProvider?,
    private val failureAction: (Exception) -> Unit,
    private val request: DeepLinkRouter.ProgramPlayRequest,
    private val outer: HomeViewModel3
) {
    suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            if (loading != null) {
                EventViewModel.nullSignal.emit(loading)
            }
            val recommend = ProgramApi.queryProgram(request.programId)
            outer.anchorProgramId = recommend.programId
            outer.upsertRecommend(recommend, true, outer.currentCardIdxValue)
            // Searches the list again after the upsert; if the program is absent, idx is -1 and
            // the card index is left unchanged.
            val idx = outer.recommendList.value.indexOfFirst { it.programId == recommend.programId }
            if (idx >= 0) {
                with(outer) { cardIndexFlow.emitSafely(idx) }
            }
            val item = LfExoPlayerManager.getOrCreate().getOrCreateItemState(recommend)
            // The item is paused unless autoPlay is set, so autoPlay=true gives paused=false;
            // playback resumes from the request's position.
            item.paused = !request.autoPlay
            item.positionMs = request.position
        } catch (e: Exception) {
            // Rethrows if the coroutine was cancelled, so cancellation never reaches
            // failureAction.
            coroutineScope.ensureActive()
            failureAction(e)
        } finally {
            // hide the loading indicator
            if (loading != null) {
                EventViewModel.nullSignal.emit(null)
            }
        }
    }
}
