/*
 * Keeps a paged list of home recommendations for one channel and tells the UI which card to show
 * through cardIndexFlow. Pages come from HomeApi and are stored in a cache under two keys.
 * loadNextPage is the main entry point: it records the visible card, checks the paging controller
 * and a three-card lookahead, and allows only one fetch at a time. The shared-program, content-id
 * and album loaders all use the same fetchRecommendPage path. clearSearchState consumes the saved
 * playlist once to resume it, and savePlaylistIfCurrent writes the playlist back on each channel
 * event. Before some loads, purgeExpiredRecords trims or resets the list according to how long ago
 * playback last happened.
 */
package com.cynolin.laifufm.ui.home

import base.AppEvents
import com.cynolin.laifufm.api.HomeApi
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.web.WebBridge
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.SavePlayList
import app.lifecycle.fragment.CoroutineContextProvider
import com.github.dravedor.utils.ui.EventFlowHost
import com.github.dravedor.utils.ui.defaultErrorHandler
import common.debugLog
import common.infoLog
import common.ioDispatcher
import common.mainDispatcher
import common.moveItem
import common.withRetry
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

class HomeViewModel3(
    override val scope: CoroutineScope,
    initialChannelId: Int,
) : EventFlowHost {

    companion object {
        /**
         * Companion state is shared by every instance. savePlaylistIfCurrent compares this value
         * with the instance's channelId.
         */
        private val currentCardIdx: MutableStateFlow<Int> = MutableStateFlow(0)
        private val channelIdFlow: MutableSharedFlow<Any?> = AppEvents.createEventFlow()
        private val loadResultFlow: MutableSharedFlow<Any?> = AppEvents.createEventFlow()

        fun getCardIdxFlow(): MutableStateFlow<Int> = currentCardIdx
        fun getChannelIdFlow(): MutableSharedFlow<Any?> = channelIdFlow
        fun getLoadResultFlow(): MutableSharedFlow<Any?> = loadResultFlow

        @JvmField
        var forceScroll: Boolean = false
    }

    var channelId: Int = initialChannelId
    private var isLoading = false
    private var noMoreData = false
    /**
     * Last cardIdx passed to loadNextPage. The network retry, reloadFromCard, purgeExpiredRecords
     * and savePlaylistIfCurrent all read it.
     */
    private var currentCardIdxValue = 0
    private var pageToken = ""

    /**
     * Each program is stored under both its contentId and "pid_<programId>", so a lookup by either
     * key finds the same object.
     */
    val recommendCache = ConcurrentHashMap<String, HomeRecommend>()

    val recommendList: MutableStateFlow<List<HomeRecommend>> =
        createStateFlow<List<HomeRecommend>>(emptyList())

    /**
     * Carries the card indices the UI should move to, for example 0 after a fresh page or the
     * target slot after an upsert.
     */
    val cardIndexFlow: MutableSharedFlow<Int> = createBufferedFlow(true)

    private var anchorProgramId: Long? = null

    /**
     * Collects the programId of the item at each cardIdx seen by loadNextPage. The set is handed
     * to buildSavePlayList when the playlist is saved.
     */
    private val selectedProgramIds = mutableSetOf<Long>()

    val paging: PlayPagingController = PlayPagingController(scope, recommendList, this)

    /**
     * Holds the channel and card as text, for example channel 3 at card 5 gives "3,5".
     */
    private var lastPageKey = ""

    val resultCache = ConcurrentHashMap<String, HomeRecommend>()

    init {
        scope.launch {
            // Every channel event triggers a save attempt. The save returns early unless the
            // shared index matches this channel.
            getChannelIdFlow().collect {
                savePlaylistIfCurrent()
            }
        }

        scope.launch {
            NetworkMonitor.changes().collect {
                // Retries the first page after a connectivity change, but only while nothing has
                // loaded yet.
                if (recommendList.value.isEmpty()) loadNextPage(currentCardIdxValue, 1)
            }
        }
    }

    val refreshFlow: MutableSharedFlow<Unit> = createEventFlow()

    /**
     * Every failure inside runCatching, including a null contentId hitting !!, becomes false here.
     * As a result, callers' catch blocks only see exceptions raised outside that block.
     */
    private suspend fun fetchRecommendPage(key: String) {
        val loaded = runCatching {
            val resp = requestWithRetry {
                HomeApi.getRecommendV2(
                    pageToken, 10, null, null, null, "1", 0, 6,
                    contentId = key, extras = null,
                )
            }
            // Merges the response's keyed program map into the cache before the pending ids are
            // resolved against it.
            recommendCache.putAll(resp.programResults)

            val newItems = resp.pendingContents.mapNotNull { id ->
                val item =
                    recommendCache[id.contentId!!] ?: recommendCache["pid_${id.programId}"]
                // Re-stores each hit under both keys so later lookups succeed by either id.
                item?.also { recommendCache[id.contentId!!] = it;recommendCache["pid_${it.programId}"] =
                    it
                }
            }

            if (newItems.isNotEmpty()) {
                emitTo(recommendList, newItems)

                // Moves to the first card only when this page produced at least one item.
                cardIndexFlow.emitSafely(0)
            }

            newItems.isNotEmpty()
        }.getOrElse {
            it.printStackTrace()
            false
        }
        // Publishes true or false on the shared result flow, whether or not anything was listed.
        loadResultFlow.emit(loaded)
    }

    fun openShareProgram(shareProgram: WebBridge.ShareProgram) {
        // The loading indicator may be null. Every use goes through ?. so a missing indicator is
        // skipped.
        val loading = CoroutineContextProvider.get().loading()
        val onError = defaultErrorHandler()

        scope.launch(ioDispatcher()) {
            loading?.show()
            try {
                fetchRecommendPage(shareProgram.contentId)
            } catch (e: Throwable) {
                onError(e)
            } finally {
                loading?.dismiss()
            }
        }
    }

    fun upsertRecommend(item: HomeRecommend, forceSwap: Boolean, cardIdx: Int) {
        recommendCache["pid_${item.programId}"] = item

        val cur = recommendList.value.toMutableList()
        val existingIdx = cur.indexOfFirst { it.programId == item.programId }
        var rawIdx: Int
        if (existingIdx != -1) {
            // An existing item is moved, so the target is clamped to the last valid slot. With 5
            // items, existing at 1 and cardIdx 3, rawIdx becomes 3 and then 2.
            rawIdx = cardIdx.coerceIn(0, (cur.size - 1).coerceAtLeast(0))

            // 从原位置移出后，后面的下标前移一位
            if (existingIdx < rawIdx) rawIdx--

            cur.moveItem(existingIdx, rawIdx)

            // Overwrites the moved entry so the list holds the new item data rather than the old
            // copy.
            cur[rawIdx] = item
        } else {
            // A new item may go one past the end. With 5 items and cardIdx 9, it is appended at
            // index 5.
            rawIdx = cardIdx.coerceIn(0, cur.size)

            cur.add(rawIdx, item)
        }

        emitTo(recommendList, cur)
        refreshFlow.emitSafely(Unit)

        val shouldMove = forceSwap || forceScroll
        if (shouldMove) {
            cardIndexFlow.emitSafely(rawIdx)
        }

        forceScroll = false
    }

    fun loadProgramsByAlbum(albumId: Long) {
        val loading = CoroutineContextProvider.get().loading()
        val onError = defaultErrorHandler()

        scope.launch(ioDispatcher()) {
            loading?.show()
            try {
                // Stores the album id in anchorProgramId, then fetches with the current pageToken
                // as the key.
                anchorProgramId = albumId
                fetchRecommendPage(pageToken)
            } catch (e: Throwable) {
                onError(e)
            } finally {
                loading?.dismiss()
            }
        }
    }

    fun loadByContentId(contentId: String?, playNow: Boolean) {
        if (contentId == null) return
        val loading = CoroutineContextProvider.get().loading()
        val onError = defaultErrorHandler()

        scope.launch(ioDispatcher()) {
            loading?.show()
            try {
                fetchRecommendPage(contentId)
                // Emits index 0 even when fetchRecommendPage found nothing and emitted nothing
                // itself.
                if (playNow) cardIndexFlow.emitSafely(0)
            } catch (e: Throwable) {
                onError(e)
            } finally {
                loading?.dismiss()
            }
        }
    }

    fun clearSearchState() {
        // Uses the saved playlist only if it is set and belongs to this channel.
        val lastPlayList = LocalData.savedPlayList().value.takeUnless { it.notSet || it.channelId != channelId }

        if (lastPlayList != null) {
            // Clears the stored playlist so it is restored at most once.
            emitTo(LocalData.savedPlayList(), SavePlayList())
        }

        val resumePlan = PlaylistResumeHelper.buildResumePlan(lastPlayList)

        if (resumePlan != null && resumePlan.hasRestoreProgram()) {
            val program = resumePlan.restoreProgram!!
            replaceWithProgram(program)
        }

        // autoPlay is true, so the lookahead threshold in loadNextPage cannot skip this load.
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
        cardIdx.debugLog("loadNextPage cardIdx")
        currentCardIdxValue = cardIdx
        lastPageKey = "$channelId,$cardIdx"

        val currList = recommendList.value.getOrNull(cardIdx)
        if (currList != null) {
            selectedProgramIds.add(currList.programId)
        }

        // A move is forward when cardIdx passes the controller's previous index. That index is
        // updated even if the load below is skipped.
        val forward = cardIdx > paging.getIndex()

        paging.setIndex(cardIdx)

        // Skips the load when any of these hold: the controller blocks it, more than three cards
        // remain ahead without autoPlay, a fetch is running, or there is no more data. With 10
        // items, cardIdx 6 leaves 4 ahead and returns, while cardIdx 7 proceeds.
        if (paging.fetchBlocked(!forward to forward) || ((recommendList.value.size - cardIdx > 3) && !autoPlay) || isLoading || noMoreData) {
            return
        }
        // Set before launching so a second call arriving meanwhile returns early.
        isLoading = true
        // The loading indicator, held in anchorProgram, is shown only when the list is empty,
        // meaning a first load.
        val anchorProgram = if (recommendList.value.isEmpty()) {
            CoroutineContextProvider.get().loading()
        } else null
        val onError = defaultErrorHandler()

        scope.launch(ioDispatcher()) {
            anchorProgram?.show()
            try {
                // Trims the saved playlist before the fetch so stale entries are dropped first.
                savePlayList?.let { purgeExpiredRecords(it) }
                fetchRecommendPage(pageToken)
                // Emitted after fetchRecommendPage, so it takes effect after the possible 0
                // emitted there.
                playIdx?.let { cardIndexFlow.emitSafely(it) }
            } catch (e: Throwable) {
                // Errors reach the handler only when reqType is 0 or less; otherwise they are
                // dropped silently.
                if (reqType <= 0) onError(e)
            } finally {
                anchorProgram?.dismiss()
            }
        }.invokeOnCompletion {
            // Runs on success, failure or cancellation, so the guard is always released.
            isLoading = false
        }
    }

    fun reloadFromCard(reqType: Int) {
        scope.launch(mainDispatcher()) {
            // Passing null makes the purge act on the live recommendList.
            purgeExpiredRecords(null)
            loadNextPage(currentCardIdxValue, reqType, true)
        }
    }

    fun resetRecommendState(
        requestPlay: Boolean,
    ) {
        pageToken = ""
        noMoreData = false
        currentCardIdxValue = 0
        recommendCache.clear()
        emitTo(recommendList, emptyList())
        cardIndexFlow.emitSafely(0)
        // The list is now empty, so the lookahead check passes at card 0 and the load proceeds
        // unless blocked otherwise.
        if (requestPlay) loadNextPage(
            cardIdx = 0,
            reqType = 2,
        )
    }

    fun replaceWithProgram(recommend: HomeRecommend) {
        recommend.contentId?.let { recommendCache[it] = recommend }
        recommendCache["pid_${recommend.programId}"] = recommend
        // Replaces the whole list with this single program and points the UI at it.
        emitTo(recommendList, listOf(recommend))
        cardIndexFlow.emitSafely(0)
    }

    private suspend fun <T> requestWithRetry(block: suspend () -> T): T {
        return withRetry { block() }
    }

    fun savePlaylistIfCurrent() {
        // Returns unless the shared currentCardIdx value equals this instance's channelId.
        if (currentCardIdx.value != channelId) return // 非当前频道，跳过
        val save = PlaylistResumeHelper.buildSavePlayList(
            channelId, recommendList.value,
            currentCardIdxValue,
            selectedProgramIds
        )

        // buildSavePlayList may return null. In that case nothing is stored or logged.
        if (save != null) {
            emitTo(LocalData.savedPlayList(), save)
            "${
                save.list.map { it.programId }.toString()
            },,${
                save.targetPlayIdx
            },,${save.anchorProgram?.programId}".debugLog("save playlist")
        }
    }

    fun clearAnchorProgram() {
        anchorProgramId = null
    }

    private fun pickStreamingProgram(
        currProgram: HomeRecommend?,
        endProgram: HomeRecommend,
    ): HomeRecommend {
        // Returns currProgram only when it exists, is not streaming, and endProgram is streaming.
        // In every other case endProgram wins. A null isStreaming counts as false.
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
        val lastPlayTime = LocalData.saveHint().value.lastPlayTime
        // Zero means no playback time was recorded, so nothing is purged.
        if (lastPlayTime == 0L) return

        val now = System.currentTimeMillis()
        val elapsed = now - lastPlayTime
        // 一到六个小时
        if (elapsed > 60 * 60 * 1000L && elapsed < 6 * 60 * 60 * 1000L) {
            "清理一到六个小时的数据".infoLog()
            // Works on the saved playlist if one is given, otherwise on the live list.
            val list = playList?.list ?: recommendList.value
            val currIdx = currentCardIdxValue
            // Despite its name, this set collects the ids to remove.
            val remaining = mutableSetOf<Long>()
            val hour = Instant.ofEpochMilli(now)
                .atZone(ZoneId.systemDefault()).hour
            // Only items after currentCardIdxValue are examined, so the current card and earlier
            // ones always stay.
            list.forEachIndexed { index, item ->
                if (index > currIdx) {
                    val playState = LfExoPlayerManager.instanceOrNull()
                        ?.getItemState(item.programId)?.positionMs ?: 0L
                    // An item counts as started when its position is past 500 ms. A started item
                    // survives only if the current hour falls inside one of its inclusive periods.
                    // At hour 14, [12,18] keeps it and [6,9] drops it. Unstarted items, or items
                    // checked with no player, are always dropped.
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
                    // The saved playlist is changed in place, so the caller's object carries the
                    // trimmed list into the later load.
                    playList.list = playList.list.filter { !remaining.contains(it.programId) }
                } else {
                    val list = list.filter { !remaining.contains(it.programId) }
                    emitTo(recommendList, list)
                }
            }
        } else if (elapsed >= 6 * 60 * 60 * 1000L) {
            "清理六个小时以上的数据".infoLog()
            // After six hours or more, playback stops and the list is cleared without reloading.
            // Elapsed time of exactly one hour matches neither branch.
            LfExoPlayerManager.instanceOrNull()?.pausePlayback()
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
        emitTo(recommendList, updated)
        // Re-caches every item, changed or not, under both keys so the cache matches the emitted
        // list.
        updated.forEach { program ->
            recommendCache["pid_${program.programId}"] = program
            program.contentId?.let { cid ->
                recommendCache[cid] = program
            }
        }
        LfExoPlayerManager.getInstance().updateAlbumCover(albumId, albumCover)
    }

    /**
     * The list and cache are updated only when some flag actually changed. The loop at the end
     * still sets the flag on every cached object with a matching id, including cached items never
     * shown in the list.
     */
    fun updateTalviNixFlags(programIds: List<Long>, isTalviNix: Boolean) {
        if (programIds.isEmpty()) return
        val idSet = programIds.toSet()
        val list = recommendList.value
        var mutated = false
        val updated = list.map { item ->
            if (idSet.contains(item.programId) && item.isTalviNix != isTalviNix) {
                mutated = true
                item.copy(isTalviNix = isTalviNix)
            } else {
                item
            }
        }
        if (mutated) {
            emitTo(recommendList, updated)
            updated.forEach { item ->
                item.contentId?.let { cid ->
                    recommendCache[cid] = item
                }
                recommendCache["pid_${item.programId}"] = item
            }
        }

        // Changes the objects in place through the var property, covering cache entries that the
        // copy step above did not replace.
        recommendCache.values.forEach { item ->
            if (idSet.contains(item.programId)) {
                item.isTalviNix = isTalviNix
            }
        }
    }

    /**
     * Suspends until recommendList is non-empty. If it already has items, it returns at once,
     * because StateFlow.first checks the current value.
     */
    suspend fun collectRecommendsSuspend() {
        recommendList.first {
            it.isNotEmpty()
        }
    }
}
