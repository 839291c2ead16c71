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
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.removeFromParent
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.ui.TipKind
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.ui.home.HomeViewModel3
import com.cynolin.laifufm.ui.home.side.VaCreateCaseView
import com.cynolin.laifufm.ui.voice.VoicePlayer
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

class VaCreateCasePresenter(
    override val scope: CoroutineScope,
    /** homeViewModel 用来管理 RecommendList */
    private val homeViewModel: HomeViewModel3?,
) : EventFlowHost {

    private val tag = "VaCreateCase"
    private val pinnedProgramIds = mutableSetOf<Long>()

    // 取出上次保留的创建状态, 取出后清空
    val state = createStateFlow(OnboardingViewModel.userProfile ?: VaCreateProgress())
        .also { OnboardingViewModel.userProfile = null }

    val composePublicTipFlow = createFlow<Unit>()
    val composePublicTipSubmitFlow = createFlow<Unit>()
    val retryEvents = createFlow<Unit>()
    val cancelEvents = createFlow<Unit>()

    private var currentPage: Int = 0
    private var nextPage: Int = 0

    private var composeView: View? = null
    private var pendingJob: Job? = null

    var selectedRecommend: HomeRecommend? = null
        private set
    /** WS返回的createId */
    private var createId: String? = null
    /** WS返回的 stream program id */
    private var streamProgramId: Long? = null

    fun observeLifecycle(frag: BaseFragment, vaCreate: VaCreateCaseView) {
        frag.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                disposeComposeView()
            }
        })
        frag.viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            composePublicTipSubmitFlow.collect {
                // Once the first-create tip has been dismissed, submit events no longer open the
                // overlay.
                if (LocalData.saveHintFlow.value.firstCreatePublicTipDismissed) return@collect
                showComposeOverlay(frag, compose = true, requestComposeClose = false)
            }
        }
        frag.viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            composePublicTipFlow.collect {
                if (frag.isAdded) vaCreate.showPublicTip()
            }
        }
        frag.viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            state.collect {
                vaCreate.setState(it)
            }
        }
        vaCreate.setOnCancel { cancelAndRefresh() }
    }

    fun toHomeRecommend(info: WsProgInfo): HomeRecommend {
        return HomeRecommend(
            programId = info.streamProgramId,
            title = info.titlePlaceholder,
            albumId = info.albumId,
            albumName = info.albumName,
            albumCover = info.albumCover,
            albumCoverThumbnail = info.albumCoverThumbnail,
            intro = "",
            isVip = false,
            isFree = false,
            isPlayed = false,
            duration = 0L,
            playCount = 0L,
            extra = emptyMap(),
            tags = emptyList(),
            sources = emptyList(),
            isPublic = info.isPublic,
            isSelfCreated = true,
            isPending = true,
            openingAsideUrl = info.openingAsideUrl,
        )
    }

    // 把 WS 返回的流式计划插到当前页的下一位
    private fun addStreamRecommend(info: WsProgInfo) {
        val recommend = toHomeRecommend(info)
        val page = currentPage
        // The stream card goes one slot after the page shown now. For example, on page 3 it is
        // inserted at index 4.
        nextPage = page + 1
        homeViewModel?.upsertRecommend(recommend, true, page + 1)
        state.emitTo(VaCreateProgress(progressPercent = 0.5, isNewData = true))
    }

    fun onPageSelected(position: Int, item: HomeRecommend) {
        val last = currentPage
        val forward = position > last
        // A result that is ready but was swiped past is reset as soon as the page changes in
        // either direction.
        if (position != last && state.value.isReadyButSlided()) {
            state.emitTo(VaCreateProgress())
        }
        // Only forward swipes after completion or failure stop streaming on pinned cards.
        if (forward && (state.value.isComplete() || state.value.isFailed())) {
            homeViewModel?.recommendList?.update { list ->
                list.map { recommend ->
                    if (pinnedProgramIds.contains(recommend.programId)) recommend.copy(isStreaming = false) else recommend
                }
            }
            state.emitTo(VaCreateProgress())
        }
        // This is updated last because the checks above compare against the previous page.
        currentPage = position
    }

    private fun disposeComposeView() {
        val view = composeView ?: return
        if (view is ComposeView) {
            view.disposeComposition()
        }
        view.removeFromParent()
        composeView = null
    }

    private fun clearStreamState() {
        // With no stream id there is nothing to remove, and createId is left as it is.
        val programId = streamProgramId ?: return
        homeViewModel?.let { homeVM ->
            val list = homeVM.recommendList.value.toMutableList()
            // 优先移除仍处于流式状态的那一项
            val indexToRemove = list.indexOfFirst { it.programId == programId && it.isStreaming == true }
                .takeIf { it >= 0 }
                ?: list.indexOfFirst { it.programId == programId }
            // If no entry matches, the list is not re-emitted, but the cache entry is still
            // dropped below.
            if (indexToRemove != -1) {
                list.removeAt(indexToRemove)
                homeVM.recommendList.emitTo(list)
            }
            // 同时清理 cards 缓存中对应的流推荐
            homeVM.cardsCache.remove("pid_$programId")
        }
        streamProgramId = null
        createId = null
    }

    fun cancelAndRefresh() {
        val onError = exceptionHandler
        scope.launch(launchContext()) {
            try {
                // The pending job is cancelled before the stream state is cleared, so a late
                // addStreamRecommend cannot re-insert the card.
                pendingJob?.cancel()
                pendingJob = null
                clearStreamState()
                state.emitTo(VaCreateProgress())
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    fun startCreate(
        vaId: Long,
        fromClip: Boolean = false,
        requestId: Long = -1,
        info: WsProgInfo? = null,
    ) {
        homeViewModel?.clearAnchorProgram()
        // Cancel any earlier create or poll first, so a stale job cannot later overwrite
        // selectedRecommend.
        pendingJob?.cancel()
        setSelectedRecommend(null)
        if (fromClip) {
            val tipsItem = TipsHelper.moreTipMap.value[TipKind.VA.str]
            if (tipsItem != null && tipsItem.isShow) {
                val onError = exceptionHandler
                scope.launch(launchContext()) {
                    try {
                        TipsHelper.markShown(TipKind.VA.str)
                    } catch (e: Exception) {
                        onError(e)
                    }
                }
            }
        }
        if (info != null) {
            createWithInfo(info, fromClip)
            return
        }
        val onError = exceptionHandler
        pendingJob = scope.launch(launchContext()) {
            try {
                val homeVM = homeViewModel ?: return@launch
                var attempt = 0
                // This polls the cache with no attempt limit. It ends only when the card appears,
                // when pendingJob is cancelled, or when an exception is thrown.
                while (true) {
                    val recommend = homeVM.cardsCache["pid_$vaId"]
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

    fun createWithInfo(info: WsProgInfo, fromClip: Boolean) {
        // The ids are set before the job starts, so clearStreamState can still find the stream
        // entry even if the job is cancelled before it runs.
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

    fun setSelectedRecommend(recommend: HomeRecommend?) {
        selectedRecommend = recommend
        if (recommend != null) {
            // Pinned ids are never removed here, and passing null does not unpin anything.
            pinnedProgramIds.add(recommend.programId)
            ProgramApi.setCollect(recommend.programId, true)
        }
    }

    private fun showComposeOverlay(frag: BaseFragment, compose: Boolean, requestComposeClose: Boolean) {
        // Only one overlay exists at a time. disposeComposeView clears composeView so another
        // overlay can be shown.
        if (composeView != null || !frag.isAdded) return
        // The target id is captured when the overlay is shown. On dismiss it falls back to
        // whatever is selected at that time.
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
        // The full-screen overlay is clickable and focusable so touches do not reach the views
        // beneath it.
        view.isClickable = true
        view.isFocusable = true
        view.elevation = 24.dpToPx()
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        view.setContent {
            FirstCreatePublicTipSheet(tipText) {
                if (compose) {
                    LocalData.updateSaveHint { firstCreatePublicTipDismissed = true }
                }
                val targetId = programId ?: selectedRecommend?.programId
                // The overlay is removed before the follow-up work, so a later emit cannot hit the
                // composeView guard.
                disposeComposeView()
                if (compose && targetId != null) {
                    scope.launch {
                        homeViewModel?.cardsCache?.get("pid_$targetId")?.let { setSelectedRecommend(it) }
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

    fun onFragmentResume(frag: BaseFragment) {
        // On every resume, any open overlay is replaced with a fresh one that is not a compose
        // overlay.
        disposeComposeView()
        if (!frag.isAdded) return
        showComposeOverlay(frag, false, true)
    }

    /**
     * The attempt is clamped to 1..5, so the delays run 2s, 4s, 8s, 16s, then 32s, which is capped
     * to 30000 ms for attempt 5 and every later one.
     */
    private fun retryDelayMillis(attempt: Int): Long {
        val seconds = 1L shl minOf(attempt.coerceAtLeast(1), 5)
        return minOf(30_000L, seconds * 1000L)
    }

    private fun mergeRecommendInstance(
        info: WsProgInfo,
        recommend: HomeRecommend,
        isPending: Boolean,
    ): HomeRecommend {
        val newProgramId = info.streamProgramId
        // 从缓存里找旧的 recommend 实例
        val cached = homeViewModel?.cardsCache?.get("pid_$newProgramId")
        // A pending merge reuses a cached card that has finished streaming, returning that same
        // instance untouched.
        if (isPending && cached != null && cached.isStreaming == false) {
            return cached
        }
        val merged = recommend.copy(
            programId = newProgramId,
            albumCover = info.albumCover,
            albumCoverThumbnail = info.albumCoverThumbnail,
            isPending = isPending,
            openingAsideUrl = null,
        )
        // When the card is no longer pending, subtitles come from the player's current item if one
        // exists, otherwise from the given recommend.
        val sourceRecommend = if (isPending) recommend else VoicePlayer.getInstance().currentItem?.recommend ?: recommend
        // The flattened sources are sorted by position, so the subtitle order does not depend on
        // how the sources are grouped.
        val objList = sourceRecommend.sources.flatten().map { it.convert() }.sortedBy { it.position }
        val subtitleObjWrap = SubtitleObjWrap(objList)
        merged.subtitleObj = subtitleObjWrap
        merged.subHomeObj = subtitleObjWrap
        VoicePlayer.getInstance().updateItemState(merged)

        homeViewModel?.let { homeVM ->
            val list = homeVM.recommendList.value.toMutableList()
            val index = list.indexOfFirst { it.programId == newProgramId }
            if (index != -1) {
                list[index] = merged
                homeVM.recommendList.emitTo(list)
            }
            // 重点：同时更新 cache 里的实例，保证下次还是同一个
            homeVM.cardsCache["pid_$newProgramId"] = merged
        }
        return merged
    }
}
