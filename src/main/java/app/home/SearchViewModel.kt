package app.home

import androidx.lifecycle.viewModelScope
import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.api.SearchApi
import com.cynolin.laifufm.util.AlbumObj
import com.cynolin.laifufm.util.AlbumResultObj
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.ProgramResultObj
import com.cynolin.laifufm.util.QueryParamObj
import com.cynolin.laifufm.util.SearchReq
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.UiConfig
import com.github.dravedor.utils.ui.eventFlow
import app.album.PlayCardController
import app.core.Loading
import app.core.appDispatcher
import app.res.Strings
import app.ui.PageId
import app.ui.PageLoading
import app.ui.ToastLabel
import app.ui.toastRes
import app.ui.toastText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import com.github.dravedor.utils.ui.exceptionHandler

class SearchViewModel : EventViewModel() {
    private val refreshEvent = eventFlow<List<Any?>>()
    private val query = stateFlow("")
    private val albums = stateFlow<List<AlbumObj>>(emptyList())
    private val programs = stateFlow<List<HomeRecommend>>(emptyList())
    private val searching = stateFlow(false)
    private val albumsLoaded = stateFlow(false)
    private val programsLoaded = stateFlow(false)
    private val collectStates = stateFlow<Map<Long, Boolean>>(emptyMap())
    private val messageEvent = eventFlow<ToastLabel?>()
    private val favorite = stateFlow(false)

    // Only the first 6 history terms are shown unless favorite is set.
    val historyTermsState = combine(
        LocalData.searchHistoryFlow.map { it.terms },
        favorite
    ) { terms, showAll ->
        if (showAll) terms else terms.take(6)
    }.stateIn(scope(), SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Unlike historyTermsState, this list is never shortened.
     */
    val searchHistoryState = LocalData.searchHistoryFlow.map { it.terms }
        .stateIn(scope(), SharingStarted.WhileSubscribed(5000), emptyList())

    // Runs block on this scope, showing loading while it runs and passing exceptions to the error handler.
    private inline fun CoroutineScope.launchFlow(
        loading: Loading? = UiConfig.instance().defaultLoading(),
        crossinline block: suspend CoroutineScope.() -> Unit
    ) {
        val onError = exceptionHandler
        launch(appDispatcher()) {
            try {
                if (loading != null) EventViewModel.loadingFlow().emit(loading)
                block()
            } catch (e: Exception) {
                // ensureActive rethrows when the coroutine has been cancelled, so a cancellation
                // caught here never reaches onError as an error.
                ensureActive()
                onError(e)
            } finally {
                // Loading is cleared in finally, so it ends after success, failure and
                // cancellation alike.
                if (loading != null) EventViewModel.loadingFlow().emit(null)
            }
        }
    }

    fun reload() {
        viewModelScope.launchFlow {
            val first = async { SearchApi.fetchTopSuggestion() }
            val rest = async { SearchApi.fetchSuggestions() }
            // Both requests run concurrently; the top suggestion always comes first in the list.
            // If either request fails, no event is sent.
            refreshEvent.emit(listOf<Any?>(first.await()) + rest.await())
        }
    }

    fun openProgram(program: HomeRecommend, onNavigate: (Long) -> Unit) {
        viewModelScope.launchFlow {
            onNavigate(program.albumId)
        }
    }

    fun search(query: String) {
        if (query.isNotBlank()) {
            LocalData.addSearchTerm(query)
            historyTermsState.value
        }
        // Clearing both loaded flags makes loadAlbums and loadPrograms fetch again for the new
        // query instead of returning early.
        setState(this.query, query)
        setState(albumsLoaded, false)
        setState(programsLoaded, false)
        // Collect states from the previous query are dropped before new results arrive.
        setState(collectStates, emptyMap())
        setState(searching, true)
        viewModelScope.launchFlow(PageLoading()) {
            // One request returns both albums and programs; loadAlbums and loadPrograms fetch the
            // larger lists later.
            val resp = SearchApi.searchResponse(SearchReq(query, listOf("album", "program"), QueryParamObj("0", 3), QueryParamObj("0", 40)))
            setState(albums, (resp.album ?: AlbumResultObj()).hits)
            val program = resp.program ?: ProgramResultObj()
            for (recommend in program.hits) {
                // Hits are tagged with their source page before they are published.
                recommend.fromPage = PageId.SearchResult
            }
            setState(programs, program.hits)
            setState(collectStates, program.hits.associate { it.programId to it.isCollect })
            setState(searching, false)
        }
    }

    fun playProgram(program: HomeRecommend) {
        viewModelScope.launchFlow {
            PlayCardController.play(program)
        }
    }

    fun setCollectState(programId: Long, collected: Boolean) {
        viewModelScope.launchFlow {
            // The collected argument is the current state; the call always requests the opposite.
            val shouldCollect = !collected
            ProgramApi.setCollect(programId, shouldCollect)
            // A new map is built and set rather than mutated in place, so collectors see a new
            // value.
            val states = collectStates.value.toMutableMap()
            states[programId] = shouldCollect
            setState(collectStates, states)
            if (shouldCollect) sendEvent(messageEvent, toastRes(Strings.collected))
        }
    }

    fun setAlbumSubscribe(albumId: Int, subscribe: Boolean) {
        viewModelScope.launchFlow {
            AlbumApi.setSubscribe(albumId.toLong(), subscribe)
            // albumId is widened to Long to match AlbumObj.albumId.
            setState(albums, albums.value.map { album ->
                if (album.albumId == albumId.toLong()) album.copy(isSubscribe = subscribe) else album
            })
            if (subscribe) sendEvent(messageEvent, toastText("订阅成功", isSuccess = true)) else sendEvent(messageEvent, toastText("已取消订阅"))
        }
    }

    fun toggleFavorite() {
        val isFavorite = favorite.value
        // The reported value depends on the state before the toggle.
        if (isFavorite) ClickReporter.reportCuteClick(1) else ClickReporter.reportCuteClick(2)
        setState(favorite, !isFavorite)
    }

    fun clearHistory() {
        LocalData.clearSearchHistory()
    }

    fun loadAlbums() {
        // The check runs before the fetch starts, and albumsLoaded is set only after a successful
        // fetch.
        if (albumsLoaded.value) return
        viewModelScope.launchFlow {
            setState(albums, SearchApi.searchAlbums(SearchReq(query.value, listOf("album"), QueryParamObj("0", 100)))
                .hits)
            setState(albumsLoaded, true)
        }
    }

    fun loadPrograms() {
        if (programsLoaded.value) return
        viewModelScope.launchFlow {
            val result =
                SearchApi.searchProgram(SearchReq(query.value, listOf("program"), programPage = QueryParamObj("0", 100)))
            for (recommend in result.hits) {
                recommend.fromPage = PageId.SearchResult
            }
            setState(programs, result.hits)
            setState(programsLoaded, true)
            val states = collectStates.value.toMutableMap()
            for (recommend in result.hits) {
                // Entries already in collectStates are kept, so a toggle made after the combined
                // search is not overwritten by the hit's isCollect value.
                if (!states.containsKey(recommend.programId)) {
                    states[recommend.programId] = recommend.isCollect
                }
            }
            setState(collectStates, states)
        }
    }

    val programsFlow get() = programs
    val collectStatesFlow get() = collectStates
    val queryFlow get() = query
    val messageEventFlow get() = messageEvent
    val refreshEventFlow get() = refreshEvent
    val favoriteFlow get() = favorite
    val searchingFlow get() = searching
    val albumsLoadedFlow get() = albumsLoaded
    val programsLoadedFlow get() = programsLoaded
    val albumsFlow get() = albums
}
