/*
 * Holds the state of a search page and exposes each piece as a flow the page collects: the query,
 * album and program results, per-program collect flags, loading flags, history terms and one-shot
 * events. A search sends one combined request for albums and programs. After that, loadAlbums and
 * loadPrograms fetch a larger list of one kind, at most once per search, because search resets
 * both loaded flags. Every network action runs through launchFlow, which signals loading around it
 * and sends errors to the handler. Collect and subscribe actions update the cached state after
 * their request succeeds, then emit a toast.
 */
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
import com.github.dravedor.utils.ui.BaseActivity
import kotlinx.coroutines.flow.MutableSharedFlow
import app.album.PlayCardController
import app.lifecycle.fragment.CoroutineContextProvider
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.launchContext
import app.res.Strings
import app.ui.PageId
import app.ui.RiveOverlayProvider
import app.ui.UiFactory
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
    // Replayed: the answer may come before the page starts collecting.
    private val refreshEvent = MutableSharedFlow<List<Any?>>(replay = 1)
    /**
     * Holds the last submitted term; loadAlbums and loadPrograms reuse it, so they search for
     * whatever search last set.
     */
    private val query = createStateFlow("")
    private val albums = createStateFlow<List<AlbumObj>>(emptyList())
    private val programs = createStateFlow<List<HomeRecommend>>(emptyList())
    private val searching = createStateFlow(false)
    private val albumsLoaded = createStateFlow(false)
    private val programsLoaded = createStateFlow(false)
    /**
     * Maps programId to collected, kept apart from HomeRecommend.isCollect so a toggle shows
     * without refetching the list.
     */
    private val collectStates = createStateFlow<Map<Long, Boolean>>(emptyMap())
    /**
     * Has no replay, so a toast emitted while nothing collects is not delivered later.
     */
    private val messageEvent = MutableSharedFlow<ToastUtil?>(extraBufferCapacity = 1)
    /**
     * Switches historyTermsState between the first six terms and the full list.
     */
    private val favorite = createStateFlow(false)
    // Incremented on each search so that only the latest search publishes its results.
    @Volatile
    private var searchSeq = 0

    // Only the first 6 history terms are shown unless favorite is set.
    val historyTermsState = combine(
        LocalData.searchHistoryFlow.map { it.terms },
        favorite
    ) { terms, showAll ->
        if (showAll) terms else terms.take(6)
    }.stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Gives the full history, unlike historyTermsState; both stop reading upstream 5 seconds after
     * their last collector leaves.
     */
    val searchHistoryState = LocalData.searchHistoryFlow.map { it.terms }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Runs block on this scope, showing loading while it runs and passing exceptions to the error handler.
    private inline fun CoroutineScope.launchFlow(
        loading: CoroutineContextProvider? = BaseActivity.config().loading,
        crossinline block: suspend CoroutineScope.() -> Unit
    ) {
        val onError = exceptionHandler
        launch(launchContext()) {
            try {
                if (loading != null) EventViewModel.loadingFlow.emit(loading)
                block()
            } catch (e: Exception) {
                // If the coroutine was cancelled, this rethrows a CancellationException, so
                // cancellation is not passed to onError as a failure.
                ensureActive()
                onError(e)
            } finally {
                // Runs on success and on failure, so each loading emitted above is followed by a
                // null.
                if (loading != null) EventViewModel.loadingFlow.emit(null)
            }
        }
    }

    fun reload() {
        viewModelScope.launchFlow {
            // Both requests run concurrently and the top suggestion goes first: top T and rest [A,
            // B] emit [T, A, B]. If either request fails, await throws and nothing is emitted.
            val first = async { SearchApi.fetchTopSuggestion() }
            val rest = async { SearchApi.fetchSuggestions() }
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
        // Clearing both loaded flags makes the next loadAlbums or loadPrograms fetch for this
        // query instead of returning early.
        this.query.emitTo(query)
        albumsLoaded.emitTo(false)
        programsLoaded.emitTo(false)
        collectStates.emitTo(emptyMap())
        searching.emitTo(true)
        // For example, search "a" takes 1 and search "b" takes 2. When "a" answers late, 1 != 2,
        // so its results are dropped and "b" alone sets the lists and clears searching.
        val seq = ++searchSeq
        viewModelScope.launchFlow(RiveOverlayProvider()) {
            val resp = try {
                SearchApi.searchResponse(SearchReq(query, listOf("album", "program"), QueryParamObj("0", 3), QueryParamObj("0", 40)))
            } catch (e: Exception) {
                // Only the latest search clears searching; the exception is rethrown so
                // launchFlow's handler still sees it.
                if (seq == searchSeq) searching.emitTo(false)
                throw e
            }
            if (seq != searchSeq) return@launchFlow
            // A missing section falls back to a default result object instead of keeping the
            // previous query's lists.
            albums.emitTo((resp.album ?: AlbumResultObj()).hits)
            val program = resp.program ?: ProgramResultObj()
            for (recommend in program.hits) {
                recommend.fromPage = PageId.SearchResult
            }
            programs.emitTo(program.hits)
            // Replaces the whole map; if an id appears twice, associate keeps the later row's
            // isCollect.
            collectStates.emitTo(program.hits.associate { it.programId to it.isCollect })
            searching.emitTo(false)
        }
    }

    fun playProgram(program: HomeRecommend) {
        viewModelScope.launchFlow {
            PlayCardController.play(program)
        }
    }

    fun setCollectState(programId: Long, collected: Boolean) {
        viewModelScope.launchFlow {
            // The collected argument is the state asked for (the row passes the opposite of its own).
            val shouldCollect = collected
            ProgramApi.setCollect(programId, shouldCollect)
            // Copies into a new map, because StateFlow does not re-emit a value equal to its
            // current one.
            val states = collectStates.value.toMutableMap()
            states[programId] = shouldCollect
            collectStates.emitTo(states)
            if (shouldCollect) messageEvent.emitSafely(UiFactory.normalToast(Strings.collected))
        }
    }

    fun setAlbumSubscribe(albumId: Int, subscribe: Boolean) {
        viewModelScope.launchFlow {
            // The local list changes only after the request succeeds; on failure the handler runs
            // and the list stays as it was.
            AlbumApi.setSubscribe(albumId.toLong(), subscribe)
            // The request takes the id as a Long; AlbumObj keeps it as an Int.
            albums.emitTo(albums.value.map { album ->
                if (album.albumId == albumId) album.copy(subscribed = subscribe) else album
            })
            if (subscribe) messageEvent.emitSafely(UiFactory.normalToastText("订阅成功")) else messageEvent.emitSafely(UiFactory.normalToastText("已取消订阅"))
        }
    }

    fun toggleFavorite() {
        val isFavorite = favorite.value
        // Reports the value from before the toggle: 1 when turning favorite off, 2 when turning it
        // on.
        if (isFavorite) ClickReporter.reportCuteClick(1) else ClickReporter.reportCuteClick(2)
        favorite.emitTo(!isFavorite)
    }

    fun clearHistory() {
        LocalData.clearSearchHistory()
    }

    fun loadAlbums() {
        // Runs at most once per search; search sets the flag back to false.
        if (albumsLoaded.value) return
        viewModelScope.launchFlow {
            albums.emitTo(SearchApi.searchAlbums(SearchReq(query.value, listOf("album"), QueryParamObj("0", 100)))
                .hits)
            // Set only after the fetch succeeds, so a failed load can be retried.
            albumsLoaded.emitTo(true)
        }
    }

    fun loadPrograms() {
        if (programsLoaded.value) return
        viewModelScope.launchFlow {
            val result =
                SearchApi.searchProgram(SearchReq(query.value, listOf("program"), programParam = QueryParamObj("0", 100)))
            for (recommend in result.hits) {
                recommend.fromPage = PageId.SearchResult
            }
            programs.emitTo(result.hits)
            programsLoaded.emitTo(true)
            // Merges instead of replacing: ids already in the map keep their state, so a toggle
            // made on a search row is not overwritten by the fetched isCollect.
            val states = collectStates.value.toMutableMap()
            for (recommend in result.hits) {
                if (!states.containsKey(recommend.programId)) {
                    states[recommend.programId] = recommend.isCollect
                }
            }
            collectStates.emitTo(states)
        }
    }

    /**
     * Each getter returns the backing flow itself.
     */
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
