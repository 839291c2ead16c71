/*
 * Searches by program id and inserts only the first result as a recommendation, passing the
 * current card index plus one, so card 2 gives 3. An empty result inserts nothing and reports no
 * failure. The loading signal is shown before the call and cleared in finally whatever the
 * outcome.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.CoroutineContextProvider
import com.cynolin.laifufm.api.ProgramApi
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

class RecommendPageSuspend(
    private val loading: CoroutineContextProvider?,
    private val failureAction: (Exception) -> Unit,
    private val programId: Long,
    private val outer: HomeViewModel3
) {
    suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            if (loading != null) {
                EventViewModel.nullSignal.emit(loading)
            }
            val firstOrNull = ProgramApi.pollSearch(programId).firstOrNull()
            if (firstOrNull != null) {
                outer.upsertRecommend(firstOrNull, true, outer.currentCardIdxValue + 1)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown here, not passed to failureAction.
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
