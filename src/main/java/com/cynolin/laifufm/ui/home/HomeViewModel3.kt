package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.LoadingState
import app.lifecycle.fragment.ioDispatcher
import app.lifecycle.fragment.itemsFrom
import app.onboarding.OnboardingViewModel
import app.ui.AppLogger
import com.cynolin.laifufm.util.RecV2Id
import com.cynolin.laifufm.util.RecV2Resp
import com.cynolin.laifufm.util.SavePlayList
import com.github.dravedor.utils.ui.l_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class HomeViewModel3 {

    private suspend fun loadNextPageSuspend(
        context: CoroutineScope,
        loading: LoadingState?,
        onError: (Exception) -> Unit ,
        playList : SavePlayList?,
        reqType: Int,
        anchorProgId: Int?,
        loop : Int,
    ) {
        try {
            if (loading != null) l_2.b.n().emit(loading)
            if (recommendList.value.size == 1 && recommendList.value.first().programId == 11208L) {
                delay(3000L)
            }

            val needSpecified : Boolean = playList != null && !playList.notSet

            var updateResp : RecV2Resp
            val oneClick = OnboardingViewModel.cachedRecommends
            // Recommendations cached by onboarding are used once instead of a request
            if (oneClick.isNotEmpty()) {
                updateResp = RecV2Resp(
                    oneClick.associateBy { it.contentId ?: "pid_${it.programId}" },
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
                    // The ids sent in the previous attempt go back with the next request; on the
                    // first attempt both previous values are null.
                    previousIds = requestIds
                    requestIds = if (needSpecified) { playList.list.mapNotNull { it.pid }
                    } else {
                        itemsFrom(recommendList.value, cardIdx()).map { RecV2Id(it.contentId, it.programId) }
                    }
                    updateResp = runRequest {
                        fetchRecommend(requestIds, needSpecified, anchorProgId, loop, previousResp, previousIds, reqType)
                    }
                    previousResp = updateResp
                } while (updateResp.echo != expectedEcho)
            }

            // When a locate target is pending, the kept prefix also includes the current card.
            val startIdx = if (locateProgramId != null) cardIdx() + 1 else cardIdx()


            val currentItems = recommendList.value.take(startIdx.coerceAtMost(recommendList.value.size))

            recommendCache.putAll(updateResp.programResults)
            val backItems = updateResp.pendingContents.mapNotNull {
                // A content-keyed card is merged with the program-keyed card before use.
                var card = recommendCache[it.contentId ?: "pid_${it.programId}"]
                var programCard = recommendCache["pid_${it.programId}"]
                if (card != null) {
                    programCard = pickStreamingProgramStatic(programCard, card)
                }
                if (programCard == null) {
                    AppLogger.logDebug(
                        "RecommendCardCase",
                        "loadNextPage missing card data: key=${it.contentId ?: "pid_${it.programId}"} " +
                            "contentId=${it.contentId} programId=${it.programId} cursor=$pageToken echo=${updateResp.echo}"
                    )
                    return@mapNotNull null

                }
                // The merged card is merged again with whatever is cached under its own program
                // id, then stored under both keys.
                val pid = recommendCache["pid_${programCard.programId}"]
                programCard = pickStreamingProgramStatic(pid, programCard)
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
            // firstPlayableId stays 0 when no card qualifies.
            for (i in backItems.indices) {
                val displayMode = backItems[i].displayMode
                if (displayMode != 1 && i >= updateResp.playIdx) {
                    firstPlayableId = backItems[i].programId
                    break
                }
            }

            // Audio-only entries are dropped; their urls go to the program that follows them
            var audioUrls: List<String> = emptyList()
            // Each audio entry's urls go to the next non-audio program. A later audio entry
            // replaces earlier pending urls, and urls from a trailing audio entry are discarded.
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
            // distinctBy keeps the first occurrence of each programId.
            val distinctItems = programItems.distinctBy { it.programId }

            val pendingIds = backItems.map { it.programId }.toSet()
            pageToken = updateResp.cursor
            // This is checked after cards without cached data were dropped, so a page whose cards
            // all lack data also counts as the end.
            noMoreData = backItems.isEmpty()

            // Programs that the new page sends again are removed from the kept prefix, so each
            // appears only once, at its new position. pendingIds also holds the ids of audio-only
            // entries.
            val deduplicatedItems = currentItems.filter { it.programId !in pendingIds } + distinctItems

            var listItems = deduplicatedItems

            var selectedIdx = listItems.indexOfFirst { it.programId == firstPlayableId }
            val hadLocate = locateProgramId != null
            locateProgramId?.let { locateId ->
                val idx = listItems.indexOfFirst { it.programId == locateId }
                if (idx >= 0) {
                    selectedIdx = idx
                    locateProgramId = null
                } else {
                    selectedIdx = cardIdx()
                }
            }

            val (wasPlaying, playingProgramId) = withContext(ioDispatcher()) { readPlayingState() }

            // Keep a single coffee item, preferring the one from the new page
            if (listItems.count { it.isCoffee } > 1) {
                val keepCoffeeId = distinctItems.find { it.isCoffee }?.programId
                    ?: listItems.find { it.isCoffee }?.programId
                if (keepCoffeeId != null) {
                    // The selection is remembered by id because filtering shifts the indices.
                    val selectedId = listItems.getOrNull(selectedIdx)?.programId ?: 0L
                    listItems = listItems.filter { !it.isCoffee || it.programId == keepCoffeeId }
                    if (selectedId != 0L) {
                        val idx = listItems.indexOfFirst { it.programId == selectedId }
                        if (idx >= 0) selectedIdx = idx
                    }
                }
            }

            var coffeeResumed = false
            if (reqType == 1 || reqType == 2) {
                listItems.find { it.isCoffee }
                    ?.let {
                        val cachedCurr = withContext(ioDispatcher()) {
                            if (it.isNew) it.timestamp else  it.programCurrentTime
                        }
                        AppLogger.logInfo("Coffee","coffeeItem.programCurrentTime: ${it.programCurrentTime},cachedCurr: ${cachedCurr}")
                        // A cached time above zero means the coffee item has been played before
                        // and should resume.
                        coffeeResumed = cachedCurr > 0L
                    }
            }

            if (!hadLocate && playingProgramId > 0L) {
                val playingIdx = listItems.indexOfFirst { it.programId == playingProgramId }
                val playingIsCoffee = listItems.getOrNull(playingIdx)?.isCoffee == true
                if (playingIdx >= 0 && playingIsCoffee) {
                    selectedIdx = playingIdx
                } else if (playingIdx >= 0) {
                    val coffeeIdx = listItems.indexOfFirst { it.isCoffee }
                    val newHasCoffee = distinctItems.any { it.isCoffee }
                    // When nothing was playing, a coffee item from the new page that has no saved
                    // position is selected instead.
                    if (!wasPlaying && coffeeIdx >= 0 && !coffeeResumed && newHasCoffee) {
                        selectedIdx = coffeeIdx
                    } else {
                        // Move the coffee item right after the playing program
                        if (coffeeIdx >= 0 && coffeeIdx != playingIdx + 1 && !coffeeResumed && newHasCoffee) {
                            val items = listItems.toMutableList()
                            val coffee = items.removeAt(coffeeIdx)
                            var target = playingIdx
                            // Removing the coffee item first shifts every later index down by one.
                            // Coffee at 1 and playing at 4: the playing item moves to 3, so coffee
                            // goes back in at 4. Coffee at 6 and playing at 2: coffee goes in at
                            // 3.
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
            // The card index is left alone when the selection is already the playing program, so
            // playback is not restarted.
            if (!(playingProgramId > 0L && selectedProgramId == playingProgramId)) {
                currentCardIndex.updateTo(selectedIdx)
            }
            withContext(ioDispatcher()) { preparePlayback(firstPlayableId) }
        } catch (e: Exception) {
            // ensureActive throws CancellationException when this scope is cancelled, so a
            // cancelled load propagates instead of reaching onError.
            context.ensureActive()
            onError(e)
        } finally {
            // The loading state is cleared on success, error and cancellation.
            if (loading != null) l_2.b.n().emit(null)
        }
    }

}
