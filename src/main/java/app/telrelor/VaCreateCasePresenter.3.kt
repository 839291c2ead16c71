/*
 * Runs the creation of a program and reports its progress to the home screen. startCreate picks
 * one of three paths: a streaming create from a WsProgInfo, a PollProgramCoroutine when there is
 * no home list, or a backoff loop that waits for a cached recommendation. The streaming path puts
 * a placeholder card after the current page and polls pollCreate. It merges each returned item
 * into the player, the home list and its cache, then either selects the finished program or
 * removes the card. Progress goes out through `state`, which observeLifecycle binds to the view.
 * Failures go out through tipEvents or toasts, and onPageSelected tracks the pages, which tells
 * polling whether the user is on the new card.
 */
package app.telrelor

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.album.PlayCardController
import app.api.Visibility
import app.dialog.AlertBuilder
import app.lifecycle.fragment.ApiException
import app.lifecycle.fragment.CoroutineContextProvider
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.mainDispatcher
import app.res.AppResources
import app.ui.AppLogger
import app.ui.UiFactory
import com.cynolin.laifufm.api.AlbumApi
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.math.max
import app.lifecycle.fragment.removeFromParent
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.ui.TipKind
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.ui.home.HomeViewModel3
import com.cynolin.laifufm.ui.home.side.VaCreateCaseView
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.voice.WsProgInfo
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.SubtitleObjWrap
import com.github.dravedor.utils.ui.BaseFragment
import com.github.dravedor.utils.ui.EventFlowHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.onboarding.OnboardingViewModel
import com.github.dravedor.utils.ui.exceptionHandler
import app.lifecycle.fragment.launchContext

/**
 * Every launch of this presenter runs in the given scope. A null homeViewModel sends startCreate
 * to the polling path and turns every home-list and cache update into a no-op.
 */
class VaCreateCasePresenter(
    override val scope: CoroutineScope,
    /** homeViewModel 用来管理 RecommendList */
    private val homeViewModel: HomeViewModel3?,
) : EventFlowHost {

    /**
     * Used as the log tag here and by PollProgramCoroutine.
     */
    private val tag = "VaCreateCase"
    /**
     * Holds the id of each recommend passed to setSelectedRecommend. When the user pages forward
     * after a create completes or fails, onPageSelected clears isStreaming on these cards.
     */
    private val pinnedProgramIds = mutableSetOf<Long>()

    // 取出上次保留的创建状态, 取出后清空
    val state = createStateFlow(OnboardingViewModel.userProfile ?: VaCreateProgress())
        .also { OnboardingViewModel.userProfile = null }

    /**
     * An emission shows the public-tip toast in observeLifecycle. It is emitted when a non-compose
     * overlay is dismissed with requestComposeClose set.
     */
    val composePublicTipFlow = createEventFlow(false)
    /**
     * An emission opens the compose overlay, unless the first-create tip was already dismissed.
     * requestStreamingCreate emits it.
     */
    val composePublicTipSubmitFlow = createEventFlow(false)
    val retryEvents = createEventFlow(false)
    val cancelEvents = createEventFlow(false)
    /** Create failures for the user: (code, message); 40096 asks for a recharge. */
    val tipEvents = createEventFlow(false)
    /** A created program's card, each time it is merged into the home list. */
    val resultFlow = createEventFlow(false)

    /**
     * Holds the last position passed to onPageSelected. New cards are inserted at currentPage + 1.
     */
    private var currentPage: Int = 0
    /**
     * Holds the index where addStreamRecommend put the streaming card. When the user reaches it,
     * lastShownVersion catches up to streamVersion.
     */
    private var nextPage: Int = 0

    /**
     * Holds the single overlay attached to the window's decor view. While it is set,
     * showComposeOverlay does nothing.
     */
    private var composeView: View? = null
    /**
     * Holds the job of the running create. startCreate and cancelAndRefresh cancel it before
     * starting over.
     */
    private var pendingJob: Job? = null

    /**
     * Only setSelectedRecommend writes this. It is read when the compose overlay picks the program
     * to reselect.
     */
    var selectedRecommend: HomeRecommend? = null
        private set
    /** WS返回的createId */
    private var createId: String? = null
    /** WS返回的 stream program id */
    private var streamProgramId: Long? = null
    /** Bumped for each stream create; lastShownVersion is the one whose card the user has seen. */
    private var streamVersion = 0
    /**
     * While the two versions differ, polling treats the user as not yet on the new card and keeps
     * the progress UI shown.
     */
    private var lastShownVersion = 0

    /**
     * Call this once per fragment view. The overlay is disposed when the fragment is destroyed.
     * The two launchWhenStarted collectors pause below STARTED. The state collection restarts on
     * each STARTED, so the view is re-bound with the latest progress.
     */
    fun observeLifecycle(frag: BaseFragment, vaCreate: VaCreateCaseView) {
        frag.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                disposeComposeView()
            }
        })
        frag.viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            composePublicTipSubmitFlow.collect {
                if (LocalData.saveHintFlow.value.firstCreatePublicTipDismissed) return@collect
                // compose = true makes the dismiss callback record the dismissal and reselect the
                // program shown when the overlay opened.
                showComposeOverlay(frag, compose = true, requestComposeClose = false)
            }
        }
        frag.viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            composePublicTipFlow.collect {
                // The isAdded check drops toasts for a fragment that is already detached.
                if (frag.isAdded) ToastUtil.show(UiFactory.normalToastText(TipsHelper.createPublicTipText))
            }
        }
        frag.viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            state.collect {
                vaCreate.bindProgress(it)
            }
        }
        // The view's cancel button cancels the running create, removes the streaming card and
        // resets the progress.
        vaCreate.onCancel = { cancelAndRefresh() }
    }

    /**
     * Builds the placeholder card for a stream that has not finished. The title is the
     * placeholder, the album comes from info, and the content fields are empty or null. The card
     * is marked own and streaming, with openingAsideUrl as its stream URL suffix.
     */
    fun toHomeRecommend(info: WsProgInfo): HomeRecommend {
        return HomeRecommend(
            programId = info.streamProgramId,
            programName = info.titlePlaceholder,
            albumId = info.albumId,
            albumName = info.albumName,
            albumCover = info.albumCover,
            albumCoverThumbnail = info.albumCoverThumbnail,
            shownotes = "",
            isLike = false,
            isCollect = false,
            isProgramDeleted = false,
            programTimeLength = 0L,
            programCurrentTime = 0L,
            speakerDataMap = emptyMap(),
            programAudios = emptyList(),
            tags = emptyList(),
            sources = emptyList(),
            programTimePeriods = null,
            showTime = null,
            contentId = null,
            appCache = null,
            displayMode = null,
            contentIdEn = null,
            contentIdCn = null,
            isEnProgram = null,
            isTalviNix = null,
            refers = null,
            isPublic = info.isPublic,
            isOwnProgram = true,
            isStreaming = true,
            streamUrlAppend = info.openingAsideUrl,
        )
    }

    // 把 WS 返回的流式计划插到当前页的下一位
    private fun addStreamRecommend(info: WsProgInfo) {
        // For example, a user on page 3 gets the card at index 4, and nextPage becomes 4. The
        // state then shows half progress in stream mode.
        val recommend = toHomeRecommend(info)
        val page = currentPage
        nextPage = page + 1
        homeViewModel?.upsertRecommend(recommend, true, page + 1)
        state.emitTo(VaCreateProgress(progress = 0.5, isStream = true))
    }

    /**
     * The first check resets a ready-but-slided state on any page change. The second check clears
     * the streaming flag on pinned cards and resets the state, but only on a forward move after
     * completion or failure. Reaching nextPage marks the current stream version as seen.
     */
    fun onPageSelected(position: Int, item: HomeRecommend) {
        val last = currentPage
        val forward = position > last
        if (position != last && state.value.isReadyButSlided) {
            state.emitTo(VaCreateProgress())
        }
        if (forward && (state.value.isComplete() || state.value.isFailed())) {
            homeViewModel?.recommendList?.update { list ->
                list.map { recommend ->
                    if (pinnedProgramIds.contains(recommend.programId)) recommend.copy(isStreaming = false) else recommend
                }
            }
            state.emitTo(VaCreateProgress())
        }
        currentPage = position
        // This comparison is what later makes polling clear the progress, since lastShownVersion
        // then equals streamVersion.
        if (position == nextPage) lastShownVersion = streamVersion
    }

    /**
     * Nothing happens when no overlay is present, so calling it twice is harmless. The composition
     * is disposed before the view is detached.
     */
    private fun disposeComposeView() {
        val view = composeView ?: return
        if (view is ComposeView) {
            view.disposeComposition()
        }
        view.removeFromParent()
        composeView = null
    }

    /**
     * Does nothing unless a stream program id is stored. Otherwise it removes one list entry and
     * the cache entry, then forgets both ids, so the next pollCreate sends nulls.
     */
    private fun clearStreamState() {
        val programId = streamProgramId ?: return
        homeViewModel?.let { homeVM ->
            val list = homeVM.recommendList.value.toMutableList()
            // 优先移除仍处于流式状态的那一项
            val indexToRemove = list.indexOfFirst { it.programId == programId && it.isStreaming == true }
                .takeIf { it >= 0 }
                ?: list.indexOfFirst { it.programId == programId }
            if (indexToRemove != -1) {
                list.removeAt(indexToRemove)
                homeVM.recommendList.emitTo(list)
            }
            // 同时清理 cards 缓存中对应的流推荐
            homeVM.recommendCache.remove("pid_$programId")
        }
        streamProgramId = null
        createId = null
    }

    /**
     * Cancellation, removal of the card and the state reset all run inside one launched coroutine.
     * An exception there goes to the host's exceptionHandler.
     */
    fun cancelAndRefresh() {
        val onError = exceptionHandler
        scope.launch(launchContext()) {
            try {
                pendingJob?.cancel()
                pendingJob = null
                clearStreamState()
                state.emitTo(VaCreateProgress())
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * Clears the anchor, cancels any earlier create and drops the selection before starting.
     * fromClip consumes the VA tip if it is showing. When info is given, vaId and requestId are
     * ignored.
     */
    fun startCreate(
        vaId: Long,
        fromClip: Boolean = false,
        requestId: Long = -1,
        info: WsProgInfo? = null,
    ) {
        homeViewModel?.clearAnchorProgram()
        pendingJob?.cancel()
        setSelectedRecommend(null)
        if (fromClip) {
            val tipsItem = TipsHelper.tipsMapFlow.value[TipKind.VA.str]
            if (tipsItem != null && tipsItem.isShow()) {
                val onError = exceptionHandler
                scope.launch(launchContext()) {
                    try {
                        TipsHelper.consumeTip(TipKind.VA)
                    } catch (e: Exception) {
                        onError(e)
                    }
                }
            }
        }
        if (info != null) {
            requestStreamingCreate(info, null, exceptionHandler)
            return
        }
        val onError = exceptionHandler
        // Without a home list (onboarding's FIN step) the program is made by polling program/poll.
        if (homeViewModel == null) {
            pendingJob = scope.launch(launchContext()) {
                // Arguments map by position: vaId becomes programId, requestId becomes
                // pollIntervalSec, and fromClip becomes showUi. With the defaults, -1 selects
                // pollCreate, and the interval falls back to the server's remain.
                PollProgramCoroutine(null, onError, vaId, this@VaCreateCasePresenter, requestId, fromClip).invoke(this)
            }
            return
        }
        // Polls the cache for "pid_<vaId>" until it appears or the job is cancelled. The waits are
        // 2, 4, 8 and 16 seconds, then 30 seconds each time.
        pendingJob = scope.launch(launchContext()) {
            try {
                val homeVM = homeViewModel ?: return@launch
                var attempt = 0
                while (true) {
                    val recommend = homeVM.recommendCache["pid_$vaId"]
                    if (recommend != null) {
                        setSelectedRecommend(recommend)
                        break
                    }
                    attempt++
                    delay(retryDelayMillis(attempt))
                }
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * Only the streaming card and ids are removed. The progress state stays as it is.
     */
    fun refreshRecommend() {
        val onError = exceptionHandler
        scope.launch(launchContext()) {
            try {
                clearStreamState()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * The ids are stored before the launch, so clearStreamState and the polling loop see them at
     * once. pendingJob now points to the job that inserts the card.
     */
    fun createWithInfo(info: WsProgInfo, fromClip: Boolean) {
        createId = info.createId
        streamProgramId = info.streamProgramId
        val onError = exceptionHandler
        pendingJob = scope.launch(launchContext()) {
            try {
                addStreamRecommend(info)
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * Null only clears the field. A recommend is pinned for onPageSelected and marked collected on
     * the server.
     */
    fun setSelectedRecommend(recommend: HomeRecommend?) {
        selectedRecommend = recommend
        if (recommend != null) {
            pinnedProgramIds.add(recommend.programId)
            val onError = exceptionHandler
            scope.launch(launchContext()) {
                try {
                    ProgramApi.setCollect(recommend.programId, true)
                } catch (e: Exception) {
                    onError(e)
                }
            }
        }
    }

    /**
     * Builds a full-screen, clickable, focusable overlay at 24dp elevation on the decor view, so
     * it covers the page and takes its touches. For compose, the program id is captured when the
     * overlay opens. When the sheet closes, the callback records the dismissal for compose and
     * removes the overlay. It then reselects the cached program, or emits composePublicTipFlow for
     * a non-compose close that asked for it.
     */
    private fun showComposeOverlay(frag: BaseFragment, compose: Boolean, requestComposeClose: Boolean) {
        if (composeView != null || !frag.isAdded) return
        val programId = if (compose) selectedRecommend?.programId else null
        val context = frag.requireContext()
        val activity = frag.requireActivity()
        val tipText = TipsHelper.createPublicTipText
        val group = activity.window.decorView as ViewGroup
        val view = ComposeView(context)
        view.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        view.isClickable = true
        view.isFocusable = true
        view.elevation = 24.dpToPx().toFloat()
        // The composition is also disposed when the view tree's lifecycle ends, not only by
        // disposeComposeView.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        view.setContent {
            FirstCreatePublicTipSheet(tipText) {
                if (compose) {
                    LocalData.updateSaveHint { firstCreatePublicTipDismissed = true }
                }
                val targetId = programId ?: selectedRecommend?.programId
                disposeComposeView()
                if (compose && targetId != null) {
                    scope.launch {
                        homeViewModel?.recommendCache?.get("pid_$targetId")?.let { setSelectedRecommend(it) }
                    }
                } else if (!compose && requestComposeClose) {
                    scope.launch {
                        composePublicTipFlow.emit(Unit)
                    }
                }
            }
        }
        composeView = view
        group.addView(view)
    }

    /**
     * Disposing first clears composeView, so showComposeOverlay does not return early. The new
     * overlay is non-compose and emits the toast when it closes.
     */
    fun onFragmentResume(frag: BaseFragment) {
        disposeComposeView()
        if (!frag.isAdded) return
        showComposeOverlay(frag, false, true)
    }

    /**
     * Attempt 0 or below counts as 1. Attempts 1 to 4 give 2, 4, 8 and 16 seconds. Attempt 5 gives
     * 32 seconds, capped to 30, and every later attempt stays at 30.
     */
    private fun retryDelayMillis(attempt: Int): Long {
        val seconds = 1L shl minOf(attempt.coerceAtLeast(1), 5)
        return minOf(30_000L, seconds * 1000L)
    }

    /**
     * A pending update returns the cached card unchanged if it is no longer streaming. In that
     * case the player, list and resultFlow are left untouched. Otherwise a copy with the stream's
     * id and covers replaces the player item, the matching list entry and the cache entry, and is
     * emitted on resultFlow.
     */
    private fun mergeRecommendInstance(
        info: WsProgInfo,
        recommend: HomeRecommend,
        isPending: Boolean,
    ): HomeRecommend {
        val newProgramId = info.streamProgramId
        // 从缓存里找旧的 recommend 实例
        val cached = homeViewModel?.recommendCache?.get("pid_$newProgramId")
        if (isPending && cached != null && cached.isStreaming == false) {
            return cached
        }
        val merged = recommend.copy(
            programId = newProgramId,
            albumCover = info.albumCover,
            albumCoverThumbnail = info.albumCoverThumbnail,
            isStreaming = isPending,
            streamUrlAppend = null,
        )
        // Pending subtitles come from the polled item. Final ones come from the player's current
        // recommend, or from the polled item if nothing is playing.
        val sourceRecommend = if (isPending) recommend else LfExoPlayerManager.getOrCreate().currentItem?.recommend ?: recommend
        // The flattened sources are sorted by start time, so the subtitle order does not depend on
        // how the sources are grouped.
        val objList = sourceRecommend.sources.flatten().map { it.convert() }.sortedBy { it.start }
        val subtitleObjWrap = SubtitleObjWrap(objList)
        merged.subtitleObj = subtitleObjWrap
        merged.subHomeObj = subtitleObjWrap
        LfExoPlayerManager.getOrCreate().updateItem(merged)

        homeViewModel?.let { homeVM ->
            val list = homeVM.recommendList.value.toMutableList()
            val index = list.indexOfFirst { it.programId == newProgramId }
            if (index != -1) {
                list[index] = merged
                homeVM.recommendList.emitTo(list)
            }
            // 重点：同时更新 cache 里的实例，保证下次还是同一个
            homeVM.recommendCache["pid_$newProgramId"] = merged
        }
        resultFlow.emitSafely(merged)
        return merged
    }

    /**
     * A suspend function object that the caller invokes with its scope. It shows loading while a
     * provider is given and always clears it in finally.
     */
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
                provider?.let { EventViewModel.loadingFlow.emit(it) }
                // -1 polls a fresh create. Any other id looks up that program, selects it and puts
                // it after the current page.
                if (programId == -1L) {
                    pollCreate()
                } else {
                    val recommend = ProgramApi.pollSearch(programId).first()
                    presenter.setSelectedRecommend(recommend)
                    presenter.homeViewModel?.upsertRecommend(recommend, true, presenter.currentPage + 1)
                }
            } catch (e: Exception) {
                // If the scope was cancelled, this throws CancellationException, so a cancelled
                // poll shows no dialog and skips onError.
                scope.ensureActive()
                // The alert needs showUi and a concrete program id. It runs on the UI thread of
                // the current activity, if there is one.
                if (showUi && programId != -1L) {
                    val activity = runCatching {
                        BaseActivity.currentActivity()
                    }.getOrNull()
                    activity?.runOnUiThread {
                        AlertBuilder(activity).setMessage(
                            AppResources.defaultErrorResId
                        ).setPositiveButton(android.R.string.ok, null).show()
                    }
                }
                onError(e)
            } finally {
                provider?.let { EventViewModel.loadingFlow.emit(null) }
            }
        }

        /**
         * Loops while the server reports status 1, and returns on any other status or on a
         * failure.
         */
        private suspend fun pollCreate() {
            while (true) {
                val result = runCatching { ProgramApi.pollCreate(null, null) }
                if (result.isFailure) {
                    val error = result.exceptionOrNull()
                    AppLogger.logWarning(
                        presenter.tag, error,
                        "pollProgram failed (non-stream): programId=$programId lastCreateId=${presenter.createId} lastStreamProgramId=${presenter.streamProgramId}"
                    )
                    presenter.state.value = VaCreateProgress()
                    if (error != null) {
                        // Only code 40096 reaches tipEvents. Other failures just reset the state.
                        if (error is ApiException && error.resp().code in arrayOf(40096)) {
                            val resp = error.resp()
                            presenter.tipEvents.emit(40096 to resp.msgNonNull())
                        }
                    }
                    return
                }
                val program = result.getOrThrow()
                when (program.status) {
                    1 -> {
                        // With interval -1, remain 120 and nextPollTime 20000, the loop takes
                        // 20000/120000 ≈ 0.167 of the bar. Starting at 0, 20 one-second steps
                        // raise progress to about 0.158. The end stays at most 0.9 while the start
                        // is below it.
                        val resolvedPollSec = pollIntervalSec.takeIf { it > 0 } ?: (program.remain ?: 120L)
                        val loopMs = program.nextPollTime ?: 20_000L
                        val loopProgress = loopMs.toDouble() / max(loopMs, 1000 * resolvedPollSec)
                        val startProgress = presenter.state.value.progress.coerceAtLeast(0.0)
                        val endProgress = (startProgress + loopProgress).coerceAtMost(1.0)
                        val diffProgress = max(startProgress, endProgress).coerceAtMost(0.9) - startProgress
                        val iterationCount = loopMs / 1000f
                        // Advance the progress once per second until the next poll is due.
                        var k = 0f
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

                    2 -> {
                        // A null or empty list ends polling with no state change.
                        program.list?.let { list ->
                            list.firstOrNull()?.let { firstRecommend ->
                                val cardIdx = presenter.currentPage + 1
                                // finCount grows by the number of programs returned. createCardIdx
                                // records where the first one was inserted.
                                presenter.state.update {
                                    it.copy(
                                        progress = 1.0,
                                        imgUrl = firstRecommend.albumCover,
                                        finCount = it.finCount + list.size,
                                        createCardIdx = cardIdx,
                                    )
                                }
                                presenter.setSelectedRecommend(firstRecommend)
                                presenter.homeViewModel?.upsertRecommend(firstRecommend, false, cardIdx)
                            }
                        }
                        return
                    }

                    // Code 0 tells the tip collector that this is a server failure, not the
                    // recharge case.
                    3 -> {
                        presenter.state.value = VaCreateProgress()
                        presenter.tipEvents.emit(0 to (program.msg ?: "create fail"))
                        return
                    }

                    else -> return
                }
            }
        }
    }

    /**
     * Launched directly in scope. Any WsProgInfo create passes through here.
     */
    private fun requestStreamingCreate(
        info: WsProgInfo,
        loading: CoroutineContextProvider?,
        onError: (Exception) -> Unit,
    ) {
        pendingJob = scope.launch {
            try {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(loading)
                }
                delay(500)
                // A new version differs from lastShownVersion until the user pages to nextPage.
                streamVersion++
                createWithInfo(info, false)
                // createWithInfo put its own launch in pendingJob; the polling below runs in this job.
                pendingJob = coroutineContext[Job]
                // Runs on the main dispatcher, so the overlay opens for a user who has not yet
                // dismissed the first-create tip.
                if (!LocalData.saveHintFlow.value.firstCreatePublicTipDismissed) {
                    withContext(mainDispatcher()) {
                        composePublicTipSubmitFlow.emit(Unit)
                    }
                }
                // Waits two seconds before the first poll.
                delay(2000)
                // 连续请求失败次数，成功轮询一次后清零
                var transientNetworkFailCount = 0
                var hlsStarted = false
                var stateCleared = false
                var finished = false
                // createId and streamProgramId are read on every pass, and clearStreamState nulls
                // them. Every exit except a completed status 2 also removes the card after the
                // loop.
                poll@ while (true) {
                    val wrapper = runCatching {
                        ProgramApi.pollCreate(
                            createId,
                            streamProgramId
                        )
                    }

                    // 1. 异常
                    if (wrapper.isFailure) {
                        val exception = wrapper.exceptionOrNull()
                        // 40096 stops the create, removes the card and asks for a recharge through
                        // tipEvents.
                        if (exception is ApiException &&
                            arrayOf(40096).contains(exception.resp().code)
                        ) {
                            val resp = exception.resp()
                            clearStreamState()
                            state.value = VaCreateProgress()
                            tipEvents.emit(40096 to resp.msgNonNull())
                            AppLogger.logError(
                                tag,
                                "requestStreamingCreate,generate fail:creatID:${info.createId},programID:${info.streamProgramId}"
                            )
                            break@poll
                        }
                        if (exception == null) {
                            clearStreamState()
                            state.value = VaCreateProgress()
                            ToastUtil.show(UiFactory.normalToastText("创建失败，请稍后重试"))
                            AppLogger.logError(
                                tag,
                                "create stream fail:creatID:${info.createId},programID:${info.streamProgramId}"
                            )
                            break@poll
                        }
                        // 网络异常时延迟后重试，最多 5 次
                        if (++transientNetworkFailCount <= 5) {
                            delay(retryDelayMillis(transientNetworkFailCount))
                            continue@poll
                        }
                        clearStreamState()
                        state.value = VaCreateProgress()
                        AppLogger.logError(
                            tag,
                            "create stream fail:transientNetworkFailCount run out,creatID:${info.createId},programID:${info.streamProgramId}"
                        )
                        ToastUtil.show(UiFactory.normalToastText("网络波动，已自动重试多次仍失败，请检查网络后重试"))
                        break@poll
                    }

                    val data = wrapper.getOrThrow()
                    val item = data.list?.firstOrNull()

                    // 2. 分状态处理
                    when (data.status) {
                        // Each pending item is merged into the player and the list. HLS playback
                        // starts only once, on the first merged card that supports it.
                        1 -> {
                            // 2 继续轮询
                            if (item != null) {
                                val merged = mergeRecommendInstance(info, item, true)
                                if (!hlsStarted && merged.playHls) {
                                    withContext(mainDispatcher()) {
                                        PlayCardController.play(merged)
                                    }
                                    hlsStarted = true
                                }
                            }
                            // A successful poll resets the failure count, so only an unbroken run
                            // of six failures ends the create.
                            transientNetworkFailCount = 0
                            val changed = lastShownVersion != streamVersion
                            // Once HLS plays and the user is on the card, the progress is cleared.
                            // stateCleared then keeps later passes from showing 0.5 again if the
                            // user leaves. Before HLS starts, the 0.5 stream progress is always
                            // shown.
                            if (hlsStarted) {
                                if (changed) {
                                    if (!stateCleared) {
                                        state.value = VaCreateProgress(0.5, isStream = true)
                                    }
                                } else {
                                    state.value = VaCreateProgress()
                                    stateCleared = true
                                }
                            } else {
                                state.value = VaCreateProgress(0.5, isStream = true)
                            }
                            // 关键：延迟后继续下一轮
                            delay(data.nextPollTime ?: 5000L)
                        }

                        // A null item ends the loop with finished false, so the card is removed.
                        // Otherwise the final card is selected, pinned and collected.
                        2 -> {
                            // 3 完成
                            if (item == null) break@poll
                            val merged = mergeRecommendInstance(info, item, false)
                            setSelectedRecommend(merged)
                            val changed = lastShownVersion != streamVersion
                            // On the card, progress resets. Away from it, progress shows as full
                            // with the cover, and the finished count goes up by one.
                            if (!changed) {
                                state.value = VaCreateProgress()
                                // The user is on the card. Without an HLS stream the player still holds the
                                // card played before, none of this program, so the made program starts here.
                                if (!hlsStarted) withContext(mainDispatcher()) {
                                    LfExoPlayerManager.getOrCreate().let { it.play(it.playIndex, merged) }
                                }
                            } else {
                                state.update {
                                    VaCreateProgress(
                                        1.0,
                                        merged.albumCover,
                                        it.finCount + 1,
                                    )
                                }
                            }
                            // A dismissed first-create tip makes the new program public.
                            if (LocalData.saveHintFlow.value.firstCreatePublicTipDismissed) {
                                withContext(mainDispatcher()) {
                                    AlbumApi.setProgramVisibility(merged.programId, Visibility.Public)
                                }
                            }
                            // finished keeps the created card when the loop ends.
                            finished = true
                            break@poll
                        }

                        // A failed create removes the card and resets the progress.
                        3 -> {
                            // 4 失败
                            clearStreamState()
                            state.value = VaCreateProgress()
                            ToastUtil.show(UiFactory.normalToastText("流式创建失败，请稍后重试"))
                            break@poll
                        }

                        else -> break@poll
                    }
                }

                // 结尾收口
                if (!finished) clearStreamState()
            } catch (e: Exception) {
                // Cancellation passes through without reaching onError.
                ensureActive()
                onError(e)
            } finally {
                // Loading is cleared only if this call showed it.
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(null)
                }
            }
        }
    }
}
