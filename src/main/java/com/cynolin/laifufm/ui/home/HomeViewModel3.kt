/*
 * Keeps the home page's recommendation feed: a list of program cards, a cache of cards keyed by
 * content id and by "pid_<programId>", and a flow that tells the UI which card to select. Page
 * loads start in loadNextPage, which returns early when the paging controller, a running load,
 * enough remaining cards or the end of data say so. Otherwise it runs loadNextPageSuspend on the
 * IO dispatcher, which requests ids, resolves them through the cache, strips audio-only entries,
 * removes duplicates, keeps one coffee card, picks the card to select and emits the new list.
 * Other entry points (share, album, content id, deep link, search reset) replace or insert cards
 * directly or through fetchRecommendPage. A saved playlist is written on channel events, restored
 * in clearSearchState, and trimmed or discarded by purgeExpiredRecords depending on how long ago
 * playback last happened.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.api.HomeApi
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.SavePlayList
import com.cynolin.laifufm.ui.web.DeepLinkRouter
import app.lifecycle.fragment.CoroutineContextProvider
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.EventFlowHost
import com.github.dravedor.utils.ui.exceptionHandler
import app.lifecycle.fragment.mainDispatcher
import app.lifecycle.fragment.retry
import app.ui.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import app.playlist.PlaylistResumeHelper
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import app.lifecycle.fragment.ioDispatcher
import app.onboarding.OnboardingViewModel
import app.ui.AppLogger
import app.dialog.AlertBuilder
import app.telrelor.TipsHelper
import com.cynolin.laifufm.util.RecV2Id
import com.cynolin.laifufm.util.RecV2Resp
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Every coroutine runs in the given scope; initialChannelId seeds channelId, which is part of each
 * page key and request.
 */
class HomeViewModel3(
    override val scope: CoroutineScope,
    initialChannelId: Int,
) : EventFlowHost {

    /**
     * These flows and the flag belong to the companion, so every instance reads and writes the
     * same values.
     */
    companion object : EventFlowHost {
        /**
         * savePlaylistIfCurrent compares this value with channelId, not with a card index.
         */
        private val currentCardIdx: MutableStateFlow<Int> = MutableStateFlow(0)
        private val channelIdFlow: MutableSharedFlow<Any?> = createEventFlow(true)
        /**
         * fetchRecommendPage emits true here when a page produced cards and false when it produced
         * none or failed.
         */
        private val loadResultFlow: MutableSharedFlow<Any?> = createEventFlow(true)

        fun getCardIdxFlow(): MutableStateFlow<Int> = currentCardIdx
        fun getChannelIdFlow(): MutableSharedFlow<Any?> = channelIdFlow
        fun getLoadResultFlow(): MutableSharedFlow<Any?> = loadResultFlow

        /**
         * One-shot flag: upsertRecommend reads it as if forceSwap were set and then clears it on
         * every call.
         */
        @JvmField
        var forceScroll: Boolean = false
    }

    var channelId: Int = initialChannelId
    /**
     * Set before a page load is launched and cleared when that job completes, so overlapping page
     * loads are refused.
     */
    private var isLoading = false
    /**
     * Set when a page resolves to no cards; only resetRecommendState clears it, so until then
     * loadNextPage never requests again.
     */
    private var noMoreData = false
    /**
     * Card passed to the latest loadNextPage call; loadNextPageSuspend keeps the cards before it
     * and requests ids from it onward.
     */
    internal var currentCardIdxValue = 0
    /**
     * Cursor from the latest response, sent with every request; resetRecommendState puts it back
     * to empty.
     */
    private var pageToken = ""

    /**
     * A card is stored under "pid_<programId>" and, when it has one, under its content id; lookups
     * try the content id first.
     */
    val recommendCache = ConcurrentHashMap<String, HomeRecommend>()

    /**
     * The card list the UI shows; every change replaces the whole list instead of mutating it.
     */
    val recommendList: MutableStateFlow<List<HomeRecommend>> =
        createStateFlow<List<HomeRecommend>>(emptyList())

    /**
     * No replay and one buffered value with the oldest dropped, so a slow collector only sees the
     * latest selection and a late one sees none of the earlier ones.
     */
    val cardIndexFlow: MutableSharedFlow<Int> = MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST)

    /**
     * While set, loadNextPageSuspend also keeps the current card and selects the program with this
     * id once it appears, then clears it; if it never appears, it stays set.
     */
    internal var anchorProgramId: Long? = null

    /**
     * Ids of the cards loadNextPage was called on, handed to buildSavePlayList.
     */
    private val selectedProgramIds = mutableSetOf<Long>()

    /**
     * loadNextPage stores the card index in it and stops early whenever tryLoadNextPage returns
     * true.
     */
    internal val paging: PlaySequenceController = PlaySequenceController(scope, recommendList, this)

    /**
     * "<channelId>,<cardIdx>" of the latest loadNextPage call; loadNextPageSuspend repeats its
     * request until the response echo equals this key.
     */
    private var lastPageKey = ""

    val resultCache = ConcurrentHashMap<String, HomeRecommend>()

    /** Urls of the audio-only entries that play before the program with this id. */
    val programAudioUrls = ConcurrentHashMap<Long, List<String>>()

    init {
        scope.launch {
            // Each channel-id event saves the playlist, but only when the shared value matches
            // this channel.
            getChannelIdFlow().collect {
                savePlaylistIfCurrent()
            }
        }

        scope.launch {
            // A network event reloads only while the list is empty; reqType 1 keeps errors from
            // reaching the handler.
            NetworkMonitor.eventFlow.collect {
                if (recommendList.value.isEmpty()) loadNextPage(currentCardIdxValue, 1)
            }
        }
    }

    /**
     * upsertRecommend emits here after each insert or move.
     */
    val refreshFlow: MutableSharedFlow<Unit> = MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST)

    /**
     * Uses key as recToken, merges the response into the cache and replaces the whole list with
     * the resolved cards. Any failure, including a pending entry without a content id hitting the
     * !!, ends in false instead of propagating, so callers' catch blocks do not see request
     * errors.
     */
    private suspend fun fetchRecommendPage(key: String) {
        val loaded = runCatching {
            val resp = requestWithRetry {
                HomeApi.fetchRecommend(
                    pageToken, 10, null, null, null, "1", 0, 6,
                    recToken = key,
                )
            }
            // The response's program map is added under the keys it arrives with.
            recommendCache.putAll(resp.programResults)

            // An id is looked up by content id, then by program id; a found card is stored under
            // both keys so later lookups hit either way, and ids with no card are dropped.
            val newItems = resp.pendingContents.mapNotNull { id ->
                val item =
                    recommendCache[id.contentId!!] ?: recommendCache["pid_${id.programId}"]
                item?.also { recommendCache[id.contentId!!] = it;recommendCache["pid_${it.programId}"] =
                    it
                }
            }

            // An empty page leaves the current list and selection untouched.
            if (newItems.isNotEmpty()) {
                recommendList.emitTo(newItems)

                cardIndexFlow.emitSafely(0)
            }

            newItems.isNotEmpty()
        }.getOrElse {
            it.printStackTrace()
            false
        }
        loadResultFlow.emit(loaded)
    }

    /** A program opened from a deep link goes in at the current card, paused or playing as the link says. */
    fun setPendingRequest(request: DeepLinkRouter.ProgramPlayRequest) {
        // The loading provider is read on the calling thread before the coroutine starts.
        val loading = BaseActivity.config().loading
        // The request, the captured loader and exception handler, and this view model are handed
        // to RecommendLoadSuspend, which runs on the IO dispatcher.
        scope.launch(ioDispatcher()) { RecommendLoadSuspend(loading, exceptionHandler, request, this@HomeViewModel3).invoke(this) }
    }

    /**
     * Shows the loader, loads the page keyed by contentId and hides the loader in finally, whether
     * the load succeeded or not.
     */
    fun openShareProgram(contentId: String) {
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler

        scope.launch(ioDispatcher()) {
            loading?.let { EventViewModel.loadingFlow.emit(it) }
            try {
                fetchRecommendPage(contentId)
            } catch (e: Throwable) {
                onError(e)
            } finally {
                if (loading != null) EventViewModel.loadingFlow.emit(null)
            }
        }
    }

    /**
     * Moves an existing card with the same program to cardIdx, or inserts a new one there.
     * Example: list [A,B,C,D], upserting A at cardIdx 2 gives rawIdx 1 after the shift and the
     * list [B,A,C,D]; a new card X at cardIdx 9 is clamped to 4 and appended.
     */
    fun upsertRecommend(item: HomeRecommend, forceSwap: Boolean, cardIdx: Int) {
        // Only the pid_ key is written here; a content-id key keeps whatever it already held.
        recommendCache["pid_${item.programId}"] = item

        val cur = recommendList.value.toMutableList()
        val existingIdx = cur.indexOfFirst { it.programId == item.programId }
        var rawIdx: Int
        if (existingIdx != -1) {
            // An existing card can only land on an index already in the list, because the list has
            // the same size after the move.
            rawIdx = cardIdx.coerceIn(0, (cur.size - 1).coerceAtLeast(0))

            // 从原位置移出后，后面的下标前移一位
            if (existingIdx < rawIdx) rawIdx--

            cur.add(rawIdx, cur.removeAt(existingIdx))

            // The moved slot gets the new object, so its updated fields replace the old card's.
            cur[rawIdx] = item
        } else {
            // A new card may go one past the end, which appends it.
            rawIdx = cardIdx.coerceIn(0, cur.size)

            cur.add(rawIdx, item)
        }

        recommendList.emitTo(cur)
        refreshFlow.emitSafely(Unit)

        // The selection moves only on forceSwap or the shared forceScroll flag; otherwise the list
        // changes and the current card stays selected.
        val shouldMove = forceSwap || forceScroll
        if (shouldMove) {
            cardIndexFlow.emitSafely(rawIdx)
        }

        forceScroll = false
    }

    /**
     * anchorProgramId gets the album id, but fetchRecommendPage does not read it; it takes effect
     * in a later loadNextPageSuspend, and the current cursor is sent as recToken.
     */
    fun loadProgramsByAlbum(albumId: Long) {
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler

        scope.launch(ioDispatcher()) {
            loading?.let { EventViewModel.loadingFlow.emit(it) }
            try {
                anchorProgramId = albumId
                fetchRecommendPage(pageToken)
            } catch (e: Throwable) {
                onError(e)
            } finally {
                if (loading != null) EventViewModel.loadingFlow.emit(null)
            }
        }
    }

    /**
     * A null id returns without showing the loader. With playNow, card 0 is selected again even
     * when the page was empty.
     */
    fun loadByContentId(contentId: String?, playNow: Boolean) {
        if (contentId == null) return
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler

        scope.launch(ioDispatcher()) {
            loading?.let { EventViewModel.loadingFlow.emit(it) }
            try {
                fetchRecommendPage(contentId)
                if (playNow) cardIndexFlow.emitSafely(0)
            } catch (e: Throwable) {
                onError(e)
            } finally {
                if (loading != null) EventViewModel.loadingFlow.emit(null)
            }
        }
    }

    fun clearSearchState() {
        // A saved playlist is used only when it is set and belongs to this channel; it is then
        // cleared so it is applied once.
        val lastPlayList = LocalData.playListFlow.value.takeUnless { it.notSet || it.channelId != channelId }

        if (lastPlayList != null) {
            LocalData.playListFlow.emitTo(SavePlayList())
        }

        val resumePlan = PlaylistResumeHelper.buildResumePlan(lastPlayList)

        // A plan with a restore program first shrinks the list to that one card.
        if (resumePlan != null && resumePlan.hasRestoreProgram) {
            val program = resumePlan.restoreProgram!!
            replaceWithProgram(program)
        }

        // Loads from card 0 with autoPlay, which skips the enough-cards check, and passes the
        // saved list and play index on to the request.
        loadNextPage(
            cardIdx = 0, reqType = 1, autoPlay = true,
            savePlayList = resumePlan?.cache,
            playIdx = resumePlan?.requestPlayIdx
        )
    }

    fun loadNextPage(
        cardIdx: Int,
        reqType: Int,
        autoPlay: Boolean = false,
        savePlayList: SavePlayList? = null,
        playIdx: Int? = null
    ) {
        AppLogger.logDebug("HomeViewModel3", "loadNextPage cardIdx $cardIdx")
        // These two are set before the early-return checks, so a skipped call still moves the
        // current card and the key that a running load compares its echo against.
        currentCardIdxValue = cardIdx
        lastPageKey = "$channelId,$cardIdx"

        val currList = recommendList.value.getOrNull(cardIdx)
        if (currList != null) {
            selectedProgramIds.add(currList.programId)
        }

        // Compared with the previous index before it is overwritten: index 2 then cardIdx 3 gives
        // forward true and the pair (false, true).
        val forward = cardIdx > paging.index

        paging.index = cardIdx

        // Stops when the controller handled the call, when more than three cards remain past
        // cardIdx without autoPlay (size 10 with cardIdx 6 leaves 4 and stops, cardIdx 7 leaves 3
        // and loads), when a load is running, or when data has ended.
        if (paging.tryLoadNextPage(!forward to forward) || ((recommendList.value.size - cardIdx > 3) && !autoPlay) || isLoading || noMoreData) {
            return
        }
        isLoading = true
        // The loading provider is passed only when the list is empty, so paging through existing
        // cards shows no loader.
        val anchorProgram = if (recommendList.value.isEmpty()) {
            BaseActivity.config().loading
        } else null
        val onError = exceptionHandler

        scope.launch(ioDispatcher()) {
            try {
                // Stale entries are purged only from a saved playlist passed in, before it is
                // sent.
                savePlayList?.let { purgeExpiredRecords(it) }
                // playIdx becomes the explicit offset for the request and loop starts at 0; the
                // error callback applies the same reqType rule as the catch below.
                loadNextPageSuspend(this, anchorProgram, { e -> if (reqType <= 0) onError(e) }, savePlayList, reqType, playIdx, 0)
            } catch (e: Throwable) {
                // Errors reach the handler only when reqType is 0 or less; otherwise they are
                // dropped silently.
                if (reqType <= 0) onError(e)
            }
        }.invokeOnCompletion {
            // Runs after success, failure or cancellation, so the flag never stays set after the
            // job ends.
            isLoading = false
        }
    }

    fun reloadFromCard(reqType: Int) {
        // Purges against the live list on the main dispatcher, then reloads from the current card
        // with autoPlay.
        scope.launch(mainDispatcher()) {
            purgeExpiredRecords(null)
            loadNextPage(currentCardIdxValue, reqType, true)
        }
    }

    /**
     * Clears cursor, end flag, card index, cache and list and selects card 0. isLoading,
     * anchorProgramId and the paging index are not touched, so a load already running still
     * refuses the reload requested here.
     */
    fun resetRecommendState(
        requestPlay: Boolean,
    ) {
        pageToken = ""
        noMoreData = false
        currentCardIdxValue = 0
        recommendCache.clear()
        recommendList.emitTo(emptyList())
        cardIndexFlow.emitSafely(0)
        if (requestPlay) loadNextPage(
            cardIdx = 0,
            reqType = 2,
        )
    }

    /**
     * The list becomes this single card, stored under both cache keys, and card 0 is selected.
     */
    fun replaceWithProgram(recommend: HomeRecommend) {
        recommend.contentId?.let { recommendCache[it] = recommend }
        recommendCache["pid_${recommend.programId}"] = recommend
        recommendList.emitTo(listOf(recommend))
        cardIndexFlow.emitSafely(0)
    }

    /**
     * Network calls here go through retry from the lifecycle package.
     */
    private suspend fun <T> requestWithRetry(block: suspend () -> T): T {
        return retry { block() }
    }

    fun savePlaylistIfCurrent() {
        // The companion's shared value must equal this channel's id, or nothing is saved.
        if (currentCardIdx.value != channelId) return // 非当前频道，跳过
        val save = PlaylistResumeHelper.buildSavePlayList(
            channelId, recommendList.value,
            currentCardIdxValue,
            selectedProgramIds
        )

        // buildSavePlayList may return null, and then nothing is saved or logged.
        if (save != null) {
            LocalData.playListFlow.emitTo(save)
            AppLogger.logDebug("save playlist", "${
                save.list.map { it.programId }.toString()
            },,${
                save.targetPlayIdx
            },,${save.anchorProgram?.programId}")
        }
    }

    /**
     * Ends any pending anchor so later page loads use the normal selection rules.
     */
    fun clearAnchorProgram() {
        anchorProgramId = null
    }

    /** Texts the home page shows as toasts. */
    val toastFlow: MutableSharedFlow<String> = MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST)

    /** Reloads the tips and guide config (tips, speak-button hint, channel tags). */
    fun loadGuide() = TipsHelper.startRetryJob(scope)

    /** Shows the program's full text in a dialog over the current screen. */
    fun showFullText(fullText: String) {
        AlertBuilder(BaseActivity.currentActivity()).setMessage(fullText).setPositiveButton(android.R.string.ok, null).show()
    }

    /** Plays the program's other-language version ([target] is its content id). */
    fun toggleTranslate(target: String, isTranslated: Boolean) {
        // isTranslated is only logged; the target content is loaded and card 0 is selected for
        // playback.
        AppLogger.logInfo("HomeViewModel3", "toggleTranslate target=$target wasTranslated=$isTranslated")
        loadByContentId(target, true)
    }

    /**
     * Prefers the non-streaming card: currProgram is returned only when it is not streaming and
     * endProgram is; in every other case, including a null currProgram, endProgram wins. A null
     * isStreaming counts as not streaming.
     */
    private fun pickStreamingProgram(
        currProgram: HomeRecommend?,
        endProgram: HomeRecommend,
    ): HomeRecommend {
        if (currProgram == null) return endProgram
        val currIsStreaming = currProgram.isStreaming == true
        val endIsStreaming = endProgram.isStreaming == true
        return if (currIsStreaming) {
            endProgram
        } else if (endIsStreaming) {
            currProgram
        } else {
            endProgram
        }
    }

    private fun purgeExpiredRecords(playList: SavePlayList?) {
        val lastPlayTime = LocalData.saveHintFlow.value.lastPlayTime
        // A last play time of 0 means there is no record, so nothing is purged.
        if (lastPlayTime == 0L) return

        val now = System.currentTimeMillis()
        // Exactly one hour or less since the last play purges nothing.
        val elapsed = now - lastPlayTime
        // 一到六个小时
        if (elapsed > 60 * 60 * 1000L && elapsed < 6 * 60 * 60 * 1000L) {
            AppLogger.logInfo("HomeViewModel3", "清理一到六个小时的数据")
            // Works on the saved list when given, otherwise on the live list, but in both cases
            // uses the live current card index.
            val list = playList?.list ?: recommendList.value
            val currIdx = currentCardIdxValue
            val remaining = mutableSetOf<Long>()
            val hour = Instant.ofEpochMilli(now)
                .atZone(ZoneId.systemDefault()).hour
            // Only cards after the current one are checked. One is kept only when it has played
            // past 500 ms and one of its [start, end] hour ranges holds the current local hour.
            // Example: at hour 14 a card with range [13,15] and position 2000 ms stays, the same
            // card at 0 ms goes.
            list.forEachIndexed { index, item ->
                if (index > currIdx) {
                    val playState = LfExoPlayerManager.getInstance()
                        ?.getState(item.programId)?.positionMs ?: 0L
                    if (playState > 500L) {
                        val inTimePeriod = item.timePeriods.any { period ->
                            hour >= period[0] && hour <= period[1]
                        }
                        if (!inTimePeriod) {
                            remaining.add(item.programId)
                        }
                    } else {
                        remaining.add(item.programId)
                    }
                }
            }

            if (remaining.isNotEmpty()) {
                if (playList != null) {
                    // The saved playlist is changed in place, so the caller sends the trimmed
                    // list.
                    playList.list = playList.list.filter { !remaining.contains(it.programId) }
                } else {
                    val list = list.filter { !remaining.contains(it.programId) }
                    recommendList.emitTo(list)
                }
            }
        } else if (elapsed >= 6 * 60 * 60 * 1000L) {
            AppLogger.logInfo("HomeViewModel3", "清理六个小时以上的数据")
            LfExoPlayerManager.getInstance()?.pausePlayback()
            resetRecommendState(false)
            // 使保存的播放列表不再匹配任何频道
            playList?.channelId = -9876
        }
    }

    /** 专辑封面同步后写回列表与缓存 */
    fun updateAlbumCover(albumId: Long, albumCover: String) {
        val list = recommendList.value
        if (list.isEmpty()) return
        var mutated = false
        val updated = list.map { item ->
            if (item.albumId == albumId && (item.albumCover != albumCover || item.albumCoverThumbnail != albumCover)) {
                mutated = true
                item.copy(albumCover = albumCover, albumCoverThumbnail = albumCover)
            } else {
                item
            }
        }
        if (!mutated) return
        recommendList.emitTo(updated)
        // Every card in the list is written back under both keys, not just the changed ones.
        updated.forEach { program ->
            recommendCache["pid_${program.programId}"] = program
            program.contentId?.let { cid ->
                recommendCache[cid] = program
            }
        }
        LfExoPlayerManager.getInstance()?.updateAlbumCover(albumId, albumCover)
    }

    fun updateTalviNixFlags(programIds: List<Long>, isTalviNix: Boolean) {
        if (programIds.isEmpty()) return
        val idSet = programIds.toSet()
        val list = recommendList.value
        var mutated = false
        // List cards are copied rather than changed, so the new list is a distinct value when
        // emitted.
        val updated = list.map { item ->
            if (idSet.contains(item.programId) && item.isTalviNix != isTalviNix) {
                mutated = true
                item.copy(isTalviNix = isTalviNix)
            } else {
                item
            }
        }
        if (mutated) {
            recommendList.emitTo(updated)
            updated.forEach { item ->
                item.contentId?.let { cid ->
                    recommendCache[cid] = item
                }
                recommendCache["pid_${item.programId}"] = item
            }
        }

        // Then every cached card with a matching id is set in place, which also reaches cards no
        // longer in the list.
        recommendCache.values.forEach { item ->
            if (idSet.contains(item.programId)) {
                item.isTalviNix = isTalviNix
            }
        }
    }

    suspend fun collectRecommendsSuspend() {
        // Returns at once when the list already has cards, otherwise suspends until one is
        // emitted.
        recommendList.first {
            it.isNotEmpty()
        }
    }

    /**
     * Sends "<channelId>,<currentCardIdxValue>", e.g. "3,5" for channel 3 at card 5, with the ids
     * to rank (recall), the previous response's pending ids and the previous round's ids (tracks).
     * playIdx is the explicit offset when fresh and the default offset otherwise; pageIndex
     * carries reqType.
     */
    private suspend fun fetchRecommend(recall: List<RecV2Id>?, prevResult: RecV2Resp?, tracks: List<RecV2Id>?, fresh: Boolean, explicitOffset: Int?, defaultOffset: Int, pageIndex: Int): RecV2Resp {
        val list = prevResult?.pendingContents
        // "<channelId>,<cardIdx>"
        val sb = StringBuilder()
        sb.append(channelId)
        sb.append(',')
        sb.append(currentCardIdxValue)
        val offsetStr = sb.toString()
        val offsetVal = if (fresh) explicitOffset else defaultOffset
        return HomeApi.fetchRecommend(pageToken, 10, recall, list, tracks, offsetStr, channelId, pageIndex, callback = fresh, playIdx = offsetVal)
    }

    private fun syncPlayingState(trackId: Long) {
        val player = LfExoPlayerManager.getInstance()
        // The player gets the whole url map plus whether trackId has audio entries queued before
        // it.
        player?.tryPlayMiniAudio(programAudioUrls, programAudioUrls.containsKey(trackId), false)
    }

    private suspend fun programProgress(recommend: HomeRecommend): Long {
        val player = LfExoPlayerManager.getInstance()
        val state = player?.getState(recommend.programId)
        // No player or no state for the program gives 0.
        return state?.positionMs ?: 0L
    }

    /**
     * Returns whether the player is playing and the program id of its current item, 0 when there
     * is none; a paused item still gives its id.
     */
    private suspend fun playerState(): Pair<Boolean, Long> {
        val player = LfExoPlayerManager.getInstance()
        val recommend = player?.currentItem?.recommend
        val isPlaying = player != null && player.isPlaying
        val programId = recommend?.programId ?: 0L
        return Pair(isPlaying, programId)
    }

    private suspend fun <T> delegate(block: suspend () -> T): T {
        return block()
    }

    private suspend fun loadNextPageSuspend(
        context: CoroutineScope,
        loading: CoroutineContextProvider?,
        onError: (Exception) -> Unit ,
        playList : SavePlayList?,
        reqType: Int,
        anchorProgId: Int?,
        loop : Int,
    ) {
        try {
            if (loading != null) EventViewModel.loadingFlow.emit(loading)
            // A list holding only the card with this program id waits three seconds before
            // requesting.
            if (recommendList.value.size == 1 && recommendList.value.first().programId == 11208L) {
                delay(3000L)
            }

            // A set saved playlist switches the request to that list's ids, marks it fresh and
            // uses the explicit offset.
            val needSpecified : Boolean = playList != null && !playList.notSet

            var updateResp : RecV2Resp
            val oneClick = OnboardingViewModel.cachedRecommends
            // Recommendations cached by onboarding are used once instead of a request
            if (oneClick.isNotEmpty()) {
                // Onboarding cards become a response keyed by content id, else by pid, and are
                // cleared so they are used once; the echo loop is not run for them.
                updateResp = RecV2Resp(
                    oneClick.associateBy { it.contentId ?: "pid_${it.programId}" }.toMutableMap(),
                    oneClick.map { RecV2Id(it.contentId, it.programId) },
                    "", "", 0
                )
                OnboardingViewModel.cachedRecommends = emptyList()
            } else {
                var requestIds: List<RecV2Id>? = null
                var previousIds: List<RecV2Id>? = null
                var previousResp: RecV2Resp? = null
                // Repeat the request until the response echoes the expected token
                do {
                    previousIds = requestIds
                    requestIds = if (needSpecified) { playList.list.mapNotNull { it.pid }
                    } else {
                        recommendList.value.drop(currentCardIdxValue).map { RecV2Id(it.contentId, it.programId) }
                    }
                    updateResp = requestWithRetry {
                        fetchRecommend(requestIds, previousResp, previousIds, needSpecified, anchorProgId, loop, reqType)
                    }
                    previousResp = updateResp
                } while (updateResp.echo != lastPageKey)
            }

            // With an anchor the current card is kept too: in an 8-card list at card 3, cards 0–2
            // are kept without one and 0–3 with one.
            val startIdx = if (anchorProgramId != null) currentCardIdxValue + 1 else currentCardIdxValue


            val currentItems = recommendList.value.take(startIdx.coerceAtMost(recommendList.value.size))

            recommendCache.putAll(updateResp.programResults)
            // A card is found by content id or pid key and compared with the pid-cached card,
            // preferring the non-streaming one; ids with no card are logged and dropped, and the
            // choice is written back under both keys.
            val backItems = updateResp.pendingContents.mapNotNull {
                var card = recommendCache[it.contentId ?: "pid_${it.programId}"]
                var programCard = recommendCache["pid_${it.programId}"]
                if (card != null) {
                    programCard = pickStreamingProgram(programCard, card)
                }
                if (programCard == null) {
                    AppLogger.logDebug(
                        "RecommendCardCase",
                        "loadNextPage missing card data: key=${it.contentId ?: "pid_${it.programId}"} " +
                            "contentId=${it.contentId} programId=${it.programId} cursor=$pageToken echo=${updateResp.echo}"
                    )
                    return@mapNotNull null

                }
                val pid = recommendCache["pid_${programCard.programId}"]
                programCard = pickStreamingProgram(pid, programCard)
                if (it.contentId != null) {
                    recommendCache[it.contentId] = programCard
                }
                recommendCache["pid_${programCard.programId}"] = programCard
                if ((it.contentId ?: "pid_${it.programId}") != "pid_${it.programId}") {
                    recommendCache[it.contentId ?: "pid_${it.programId}"] = programCard
                }
                programCard

            }

            // First item at or after playIdx that is not an audio-only entry (displayMode 1)
            var firstPlayableId = 0L
            // Picks the first non-audio card at or after the response's playIdx; with modes
            // [1,0,0] and playIdx 0 that is index 1. None found leaves 0.
            for (i in backItems.indices) {
                val displayMode = backItems[i].displayMode
                if (displayMode != 1 && i >= updateResp.playIdx) {
                    firstPlayableId = backItems[i].programId
                    break
                }
            }

            // Audio-only entries are dropped; their urls go to the program that follows them
            var audioUrls: List<String> = emptyList()
            // Example [audio a1, P1, audio a2, audio a3, P2]: P1 gets a1's urls, a3 replaces a2
            // and P2 gets a3's urls; trailing audio urls with no program after them are discarded.
            val programItems = backItems.filter { item ->
                val isAudio = item.displayMode == 1
                if (isAudio) {
                    audioUrls = item.programAudios.map { it.url }
                } else if (audioUrls.isNotEmpty()) {
                    programAudioUrls[item.programId] = audioUrls
                    audioUrls = emptyList()
                }
                !isAudio
            }
            val distinctItems = programItems.distinctBy { it.programId }

            // Built from all returned cards, audio ones included, so any kept card whose program
            // came back again is dropped in favour of the new copy.
            val pendingIds = backItems.map { it.programId }.toSet()
            pageToken = updateResp.cursor
            // An empty page, after unresolved ids are dropped, ends paging until
            // resetRecommendState.
            noMoreData = backItems.isEmpty()

            val deduplicatedItems = currentItems.filter { it.programId !in pendingIds } + distinctItems

            var listItems = deduplicatedItems

            // May be -1 when firstPlayableId is 0 or absent.
            var selectedIdx = listItems.indexOfFirst { it.programId == firstPlayableId }
            val hadLocate = anchorProgramId != null
            // A found anchor is selected and cleared; a missing one selects the current card and
            // stays set for the next page.
            anchorProgramId?.let { locateId ->
                val idx = listItems.indexOfFirst { it.programId == locateId }
                if (idx >= 0) {
                    selectedIdx = idx
                    anchorProgramId = null
                } else {
                    selectedIdx = currentCardIdxValue
                }
            }

            val (wasPlaying, playingProgramId) = withContext(mainDispatcher()) { playerState() }

            // Keep a single coffee item, preferring the one from the new page
            if (listItems.count { it.isCoffee } > 1) {
                val keepCoffeeId = distinctItems.find { it.isCoffee }?.programId
                    ?: listItems.find { it.isCoffee }?.programId
                if (keepCoffeeId != null) {
                    val selectedId = listItems.getOrNull(selectedIdx)?.programId ?: 0L
                    listItems = listItems.filter { !it.isCoffee || it.programId == keepCoffeeId }
                    if (selectedId != 0L) {
                        val idx = listItems.indexOfFirst { it.programId == selectedId }
                        if (idx >= 0) selectedIdx = idx
                    }
                }
            }

            var coffeeResumed = false
            // For reqType 1 or 2, a coffee card with saved player progress counts as resumed and
            // is neither selected nor moved below.
            if (reqType == 1 || reqType == 2) {
                listItems.find { it.isCoffee }
                    ?.let {
                        val cachedCurr = withContext(ioDispatcher()) {
                            programProgress(it)
                        }
                        AppLogger.logInfo("Coffee","coffeeItem.programCurrentTime: ${it.programCurrentTime},cachedCurr: ${cachedCurr}")
                        coffeeResumed = cachedCurr > 0L
                    }
            }

            // Without an anchor and with a current player item: a coffee item being played is
            // selected; with playback paused and an unresumed new coffee, the coffee is selected;
            // otherwise the coffee moves right after the playing program and that program stays
            // selected.
            if (!hadLocate && playingProgramId > 0L) {
                val playingIdx = listItems.indexOfFirst { it.programId == playingProgramId }
                val playingIsCoffee = listItems.getOrNull(playingIdx)?.isCoffee == true
                if (playingIdx >= 0 && playingIsCoffee) {
                    selectedIdx = playingIdx
                } else if (playingIdx >= 0) {
                    val coffeeIdx = listItems.indexOfFirst { it.isCoffee }
                    val newHasCoffee = distinctItems.any { it.isCoffee }
                    if (!wasPlaying && coffeeIdx >= 0 && !coffeeResumed && newHasCoffee) {
                        selectedIdx = coffeeIdx
                    } else {
                        // Move the coffee item right after the playing program
                        if (coffeeIdx >= 0 && coffeeIdx != playingIdx + 1 && !coffeeResumed && newHasCoffee) {
                            val items = listItems.toMutableList()
                            val coffee = items.removeAt(coffeeIdx)
                            // Example: [Cf, A, P, B] with P at 2 and coffee at 0: after removal P
                            // sits at 1, so the coffee goes to 2, giving [A, P, Cf, B].
                            var target = playingIdx
                            if (coffeeIdx < playingIdx) target--
                            target++
                            items.add(target.coerceIn(0, items.size), coffee)
                            listItems = items
                        }
                        val idx = listItems.indexOfFirst { it.programId == playingProgramId }
                        if (idx >= 0) selectedIdx = idx
                    }
                }
            }

            recommendList.emitTo(listItems)
            val selectedProgramId = listItems.getOrNull(selectedIdx)?.programId ?: 0L
            // No selection is emitted when the card to select is the program the player already
            // holds.
            if (!(playingProgramId > 0L && selectedProgramId == playingProgramId)) {
                cardIndexFlow.emitSafely(selectedIdx)
            }
            // Runs on the main dispatcher after the list is emitted.
            withContext(mainDispatcher()) { syncPlayingState(firstPlayableId) }
        } catch (e: Exception) {
            // Rethrows when the load was cancelled, so cancellation is not reported as an error.
            context.ensureActive()
            onError(e)
        } finally {
            // The loader is hidden only when this call showed it.
            if (loading != null) EventViewModel.loadingFlow.emit(null)
        }
    }
}
