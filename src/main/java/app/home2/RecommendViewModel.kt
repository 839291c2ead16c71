/*
 * Builds a paged list of recommended programs that hides removed items and keeps its own record of
 * each program's collect state. The paging flow is combined with an integer counter. Each action
 * that changes collectStates or deletedIds bumps the counter, so the filter and mapping run again
 * on the latest page data. Actions run through launchWithLoading on the IO dispatcher.
 */
package app.home2

import androidx.paging.cachedIn
import androidx.paging.filter
import androidx.paging.map
import app.lifecycle.fragment.ioDispatcher
import app.playlist.TalviNixManager
import app.ui.PageId
import app.ui.createPagingFlow
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.api.ProgramTalviNixApi
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.PageReqV2
import com.cynolin.laifufm.util.PageRespV2
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventFlowHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.github.dravedor.utils.ui.exceptionHandler
import com.github.dravedor.utils.ui.EventViewModel

class RecommendViewModel(
    override val scope: CoroutineScope,
    private val fromPage: PageId,
    getPageList: suspend (PageReqV2) -> PageRespV2<out Any>
) : EventFlowHost {
    /**
     * Only changes to this value matter; the combine lambda ignores it and uses each change as a
     * signal to recompute.
     */
    private val counter = createStateFlow(0)
    val pages =
        combine(
            scope.createPagingFlow(getPageList),
            counter
        ) { pagingData, _ ->
            pagingData
                .map { it as HomeRecommend }
                .filter { it.programId !in deletedIds }
                .map {
                    // Only the first value seen for a program is stored, so a later local toggle
                    // is not overwritten when the same item is mapped again.
                    if (!collectStates.containsKey(it.programId)) {
                        collectStates[it.programId] = it.isCollect
                    }
                    it.fromPage = fromPage
                    it
                }
        }.cachedIn(scope)
    val loadState = createEventFlow(false)
    val collectStates = LinkedHashMap<Long, Boolean>()
    private val deletedIds = LinkedHashSet<Long>()

    fun toggleCollect(item: HomeRecommend) {
        // If the item has not been mapped yet, its own isCollect is used as the current state.
        val isCollect = collectStates[item.programId] ?: item.isCollect
        launchWithLoading {
            ProgramApi.setCollect(item.programId, !isCollect)
            val newCollect = !isCollect
            // This runs only after setCollect returns, so a failed request leaves the local state
            // unchanged.
            collectStates[item.programId] = newCollect
            // 同步到 Exo 播放状态
            val exo = LfExoPlayerManager.getOrCreate()
            // A player state is created if none exists, so the player holds the new collect flag.
            val exoState = exo.getItemState(item.programId)
                ?: exo.getOrCreateItemState(item)
            exoState.collected = newCollect
            if (exo.currentProgramId == item.programId) {
                // The block runs on the IO dispatcher, so the progress refresh is switched to the
                // main thread.
                withContext(Dispatchers.Main) { exo.refreshProgress() }
            }
            // An uncollected program that is marked deleted is hidden from the list on the next
            // recompute.
            if (!newCollect && item.isProgramDeleted) deletedIds.add(item.programId)
            counter.update { it.inc() }
        }.invokeOnCompletion {
            // This runs on success, failure or cancellation, and emits the program id in every
            // case.
            onCollectFinished(item, it)
        }
    }

    fun removeIds(ids: List<Long>, trackId: String? = null) {
        launchWithLoading {
            ProgramTalviNixApi.deletePrograms(ids, trackId)
            TalviNixManager.setTalviNixState(ids, false)
            // The ids are hidden only after both calls succeed.
            deletedIds.addAll(ids)
            counter.update { it.inc() }
        }
    }

    fun setCollect(item: HomeRecommend, isNormalList: Boolean) {
        launchWithLoading {
            if (isNormalList) {
                ProgramApi.deleteListenHistory(item.programId)
            } else {
                ProgramApi.deleteProgram(item.programId)
            }
            deletedIds.add(item.programId)
            counter.update { it.inc() }
        }
    }

    fun bumpCounter(programId: Long, newState: Boolean) {
        counter.update { it.inc() }
    }

    private fun onCollectFinished(item: HomeRecommend, error: Throwable?) {
        loadState.emitSafely(item.programId)
    }

    // Shows the current loading indicator while the block runs and hands exceptions to the default error handler.
    private inline fun launchWithLoading(crossinline block: suspend CoroutineScope.() -> Unit): Job {
        // These values are read before launching, on the calling thread.
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler
        return scope.launch(ioDispatcher()) {
            try {
                if (loading != null) EventViewModel.loadingFlow.emit(loading)
                block()
            } catch (e: Exception) {
                // A cancelled job rethrows here, so cancellation does not reach onError.
                ensureActive()
                onError(e)
            } finally {
                // The indicator is cleared even when the block throws.
                if (loading != null) EventViewModel.loadingFlow.emit(null)
            }
        }
    }
}
