/*
 * Fetches the recommendation for a program id, inserts it with the current card index plus one,
 * then shows a toast. The toast text depends only on the succeeded flag given at construction, not
 * on the response. A failure before the toast skips it and goes to failureAction, and the loading
 * signal is still cleared in finally.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.CoroutineContextProvider
import app.ui.UiFactory
import com.cynolin.laifufm.api.ProgramApi
import com.github.dravedor.utils.ui.EventViewModel
import app.res.AppResources
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

class RecommendSwitchSuspend(
    private val loading: CoroutineContextProvider?,
    private val failureAction: (Exception) -> Unit,
    private val programId: String,
    private val outer: HomeViewModel3,
    private val succeeded: Boolean
) {
    suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            if (loading != null) {
                EventViewModel.nullSignal.emit(loading)
            }

            val recommend = ProgramApi.getProgramRecommend(programId)
            outer.upsertRecommend(recommend, true, outer.currentCardIdxValue + 1)
            val msg = if (succeeded) {
                AppResources.successText
            } else {
                AppResources.failureText
            }
            // with(outer) puts the view model's emitSafely extension in scope for the toast flow.
            with(outer) { EventViewModel.toastFlow.emitSafely(UiFactory.errorToast(msg)) }
        } catch (e: Exception) {
            // Rethrows on cancellation so only other exceptions reach failureAction.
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
