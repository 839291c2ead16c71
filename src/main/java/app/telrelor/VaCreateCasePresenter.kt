/*
 * Runs one background poll of a program, either creating one or looking one up by id, and writes
 * the outcome into a shared presenter's state, selection and home view model. The nested class is
 * itself a suspend function over a CoroutineScope, so a launcher can invoke it directly. When a
 * provider is given, it is published on a shared flow for the whole run and cleared in finally. An
 * id of -1 loops on create status, animating progress between polls; any other id fetches a single
 * search result.
 */
package app.telrelor

import app.lifecycle.fragment.ApiException
import app.lifecycle.fragment.CoroutineContextProvider
import app.res.AppResources
import app.ui.AppLogger
import app.ui.UiFactory
import com.cynolin.laifufm.api.ProgramApi
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlin.math.max

class VaCreateCasePresenter {
    class PollProgramCoroutine(
        private val provider: CoroutineContextProvider?
        , private val onError: (Exception) -> Unit
        , private val programId: Long
        , private val presenter: VaCreateCasePresenter
        , private val pollIntervalSec: Long
        , private val showUi: Boolean
    ) :
        suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            try {
                // Paired with the emit of null in finally, so the provider is withdrawn on
                // success, error or cancellation.
                provider?.let { EventViewModel.providerFlow().emit(it) }
                if (programId == -1L) {
                    pollCreate()
                } else {
                    // The dialog is posted to the UI thread and does not block the search below.
                    if (showUi) {
                        val activity = runCatching {
                            BaseActivity.foregroundHolder.currentActivity()
                        }.getOrNull()
                        activity?.runOnUiThread {
                            UiFactory.confirmDialog(
                                AppResources.defaultErrorResId
                            ).show(activity)
                        }
                    }
                    val recommend = ProgramApi.pollSearch(programId).first()
                    presenter.selectedRecommend = recommend
                    // The search path passes true and createdCount + 1, while a finished create
                    // passes false.
                    presenter.homeViewModel?.upsertRecommend(recommend, true, presenter.createdCount + 1)
                }
            } catch (e: Exception) {
                // Rethrows if the scope was cancelled, so cancellation reaches the caller and
                // never onError.
                scope.ensureActive()
                onError(e)
            } finally {
                provider?.let { EventViewModel.providerFlow().emit(null) }
            }
        }

        private suspend fun pollCreate() {
            while (true) {
                // Failures here are handled inline and return, so they never reach onError.
                val result = runCatching { ProgramApi.pollCreate(null, null) }
                if (result.isFailure) {
                    val error = result.exceptionOrNull()
                    AppLogger.logW(
                        presenter.tag, error,
                        "pollProgram failed (non-stream): programId=$programId lastCreateId=${presenter.createId} lastStreamProgramId=${presenter.streamProgramId}"
                    )
                    // Resets progress, then raises a tip only for server code 40096.
                    presenter.updateState(presenter.state, VaCreateProgress())
                    if (error != null) {
                        if (error is ApiException && error.resp().code in arrayOf(40096)) {
                            val resp = error.resp()
                            presenter.emitTip(presenter.tipEvents, 40096 to resp.msgNonNull())
                        }
                    }
                    return
                }
                val program = result.getOrThrow()
                // Only status 1 loops back to poll again; 2, 3 and any other status end the loop.
                when (program.status) {
                    1 -> {
                        // Example: pollIntervalSec 0 and remain null give 120 s; nextPollTime null
                        // gives 20000 ms, so loopProgress = 20000 / max(20000, 120000) ≈ 0.167.
                        val resolvedPollSec = pollIntervalSec.takeIf { it > 0 } ?: (program.remain ?: 120L)
                        val loopMs = program.nextPollTime ?: 20_000L
                        val loopProgress = loopMs.toDouble() / max(loopMs, 1000 * resolvedPollSec)
                        val startProgress = presenter.state.value.progress.coerceAtLeast(0.0)
                        val endProgress = (startProgress + loopProgress).coerceAtMost(1.0)
                        // Progress gained per loop is capped so the bar stops at 0.9 until
                        // completion; from 0.85 the gain is 0.05.
                        val diffProgress = max(startProgress, endProgress).coerceAtMost(0.9) - startProgress
                        val iterationCount = loopMs / 1000f
                        // Advance the progress once per second until the next poll is due.
                        var k = 0f
                        // With 20000 ms this runs 20 ticks of one second, k = 0 to 19, stopping
                        // just short of endProgress.
                        while (k < iterationCount) {
                            presenter.state.update {
                                it.copy(
                                    progress = startProgress + k / iterationCount * diffProgress,
                                    remainSec = if (it.remainSec <= 0L) resolvedPollSec else (it.remainSec - 1L).coerceAtLeast(
                                        (resolvedPollSec * 0.1).toLong()
                                    )
                                )
                            }
                            k++
                            delay(1000)
                        }
                    }

                    // Finished: the first recommend is shown and selected, yet finCount grows by
                    // the whole list size; a null or empty list still ends polling.
                    2 -> {
                        program.list?.let { list ->
                            list.firstOrNull()?.let { firstRecommend ->
                                val cardIdx = presenter.createdCount + 1
                                presenter.state.update {
                                    it.copy(
                                        progress = 1.0,
                                        imgUrl = firstRecommend.albumCover,
                                        finCount = it.finCount + list.size,
                                        createCardIdx = cardIdx,
                                    )
                                }
                                presenter.selectedRecommend = firstRecommend
                                presenter.homeViewModel?.upsertRecommend(firstRecommend, false, cardIdx)
                            }
                        }
                        return
                    }

                    // Failed: progress is reset and the server message, or a fallback, is emitted
                    // with code 0.
                    3 -> {
                        presenter.updateState(presenter.state, VaCreateProgress())
                        presenter.emitTip(
                            presenter.tipEvents,
                            0 to (program.msg ?: "create fail")
                        )
                        return
                    }

                    else -> return
                }
            }
        }
    }

}
