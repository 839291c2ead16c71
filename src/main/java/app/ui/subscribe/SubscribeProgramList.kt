/*
 * Shows a scroll-paged list of subscribed programs in Compose: the subscription update feed when
 * listId is null, otherwise one album's programs. One MutableState<SubscribeState> is shared by
 * every helper. The composable reads it to pick a spinner or the list, shouldLoadMore turns the
 * scroll position into a load-more flag, and loadSubscribePage sets loading flags and then
 * launches a fetch that merges the results back in. The first page is requested once on entry.
 * Later pages are requested when the derived flag turns true or a new cursor arrives.
 */
package app.ui.subscribe

import app.lifecycle.fragment.ToastUtil
import app.ui.PageId
import app.ui.UiFactory
import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.util.PageReqV2
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.cynolin.laifufm.util.HomeRecommend

/**
 * State of one subscribe program list: the tab's update feed uses [updatesCursor], an album's
 * program list uses [pageCursor].
 */
data class SubscribeState(
    val programs: List<HomeRecommend> = emptyList(),
    val updatesCursor: String? = null,
    val pageCursor: String? = null,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isEnd: Boolean = false,
)

@Composable
fun SubscribeProgramsList(listId: Long?) {
    /**
     * key(listId) discards the remembered state, scroll position and coroutine scope whenever
     * listId changes, so one list's programs and cursor never carry over into another.
     */
    key(listId) {
        val state = remember { mutableStateOf(SubscribeState()) }
        val listState = rememberLazyListState()
        val scope = rememberCoroutineScope()

        // The remember keys rebuild the derived state when a cursor or loading flag changes.
        // derivedStateOf re-evaluates as layoutInfo changes but notifies readers only when the
        // boolean result flips, not on every scroll frame.
        val shouldLoad = remember(
            listState,
            state.currentState().updatesCursor,
            state.currentState().pageCursor,
            state.currentState().isLoading,
            state.currentState().isLoadingMore
        ) {
            derivedStateOf {
                state.shouldLoadMore(listId, listState)
            }
        }

        // The Unit key runs this once per listId block, and reload=false fetches the first page
        // without a cursor and replaces the programs.
        LaunchedEffect(Unit) {
            state.loadSubscribePage(listId, scope, false)
        }

        // Restarts only when the flag flips or a new cursor arrives, so a load runs once per
        // false-to-true change or loaded page, not once per scroll frame.
        LaunchedEffect(
            shouldLoad.isLoadAllowed(),
            state.currentState().updatesCursor,
            state.currentState().pageCursor
        ) {
            if (shouldLoad.isLoadAllowed()) {
                state.loadSubscribePage(listId, scope, true)
            }
        }

        // Only a first-page load shows the full-screen spinner; during a load-more the list stays
        // visible with a footer item.
        if (state.currentState().isLoading && !state.currentState().isEnd) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else {
            // Same end rule as the other helpers: the update feed treats a blank cursor as none,
            // while an album treats only null or empty as none.
            val hasCursor = if (listId == null) {
                !state.currentState().updatesCursor.isNullOrBlank()
            } else {
                !state.currentState().pageCursor.isNullOrEmpty()
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState
            ) {
                state.addRecommendItems(hasCursor, listId, this@LazyColumn)
            }
        }
    }
}

private fun MutableState<SubscribeState>.currentState(): SubscribeState = value

private fun MutableState<SubscribeState>.updateState(value: SubscribeState) {
    this.value = value
}

private fun State<Boolean>.isLoadAllowed(): Boolean = value

// True once the last visible item comes within three items of the end and another page can be requested.
private fun MutableState<SubscribeState>.shouldLoadMore(listId: Long?, listState: LazyListState): Boolean {
    val current = currentState()
    val hasCursor = if (listId == null) {
        !current.updatesCursor.isNullOrBlank()
    } else {
        !current.pageCursor.isNullOrEmpty()
    }
    // Gives -1 when nothing is laid out. With 10 items the trigger index is 7, so a last visible
    // index of 7 or more yields true. The totalItems > 0 check stops an empty list (-1 >= -3) from
    // triggering.
    val lastVisibleItemIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    val totalItems = listState.layoutInfo.totalItemsCount
    val loadMoreThreshold = 3
    val triggerIndex = totalItems - loadMoreThreshold
    val canLoadMore = hasCursor && !current.isLoading && totalItems > 0
    return canLoadMore && lastVisibleItemIndex >= triggerIndex
}

private fun MutableState<SubscribeState>.addRecommendItems(
    hasCursor: Boolean,
    listId: Long?,
    scope: LazyListScope
) {
    val programs = currentState().programs
    // Item keys must be unique, and merged pages are deduplicated by programId before they reach
    // this list.
    scope.items(
        count = programs.size,
        key = { programs[it].programId },
        contentType = { null }
    ) { index ->
        val item = programs[index]
        ProgramItemForSubscribe(item) {
            ClickReporter.clickPlay(
                item.programId,
                if (listId == null) PageId.Subscribe else PageId.SubscribeSecond
            )
        }
    }
    if (currentState().isLoadingMore) {
        scope.item(key = "subscribe_programs_loading_more") {
            LoadingItems.loadingMore()
        }
    }
    // The end footer needs both isEnd and no remaining cursor, so it stays hidden while another
    // page can still be fetched.
    if (currentState().isEnd && !hasCursor) {
        scope.item(key = "subscribe_programs_end") {
            LoadingItems.end()
        }
    }
}

private fun MutableState<SubscribeState>.loadSubscribePage(listId: Long?, scope: CoroutineScope, reload: Boolean) {
    val current = currentState()
    val hasCursor = if (listId == null) {
        !current.updatesCursor.isNullOrBlank()
    } else {
        !current.pageCursor.isNullOrEmpty()
    }

    // Load-more is skipped while any load runs or no cursor remains. A first-page load is skipped
    // only during another first-page load, so it may start during a load-more.
    if (reload) {
        if (current.isLoading || current.isLoadingMore || !hasCursor) return
    } else {
        if (current.isLoading) return
    }

    // The flags are written before launching so the spinner, footer and next shouldLoadMore check
    // see the load at once.
    updateState(
        current.copy(
            isLoading = !reload,
            isLoadingMore = reload
        )
    )

    scope.launch {
        try {
            val updated = if (listId == null) {
                val resp = AlbumApi.fetchSubscribeUpdates(if (reload) current.updatesCursor else null, 10)
                // Page size is 10. A load-more appends and keeps the first copy of each programId,
                // so [A,B] plus [B,C] gives [A,B,C]. A first-page load replaces the list.
                current.copy(
                    programs = if (reload) (current.programs + resp.list).distinctBy { it.programId } else resp.list,
                    updatesCursor = resp.cursor,
                    isLoading = false,
                    isLoadingMore = false,
                    isEnd = true
                )
            } else {
                // The album request sends an empty string where no cursor is stored or for a first
                // page.
                val resp = AlbumApi.fetchPrograms(PageReqV2(if (reload) current.pageCursor ?: "" else "", 10), listId)
                current.copy(
                    programs = if (reload) (current.programs + resp.list).distinctBy { it.programId } else resp.list,
                    pageCursor = resp.nextCursor(),
                    updatesCursor = null,
                    isLoading = false,
                    isLoadingMore = false,
                    isEnd = true
                )
            }
            // The result is built from the snapshot taken before launch, so any state written
            // meanwhile is replaced.
            updateState(updated)
            currentState().programs.forEach { item ->
                item.fromPage = if (listId == null) PageId.Subscribe else PageId.SubscribeSecond
            }
        } catch (t: Exception) {
            // On failure, the pre-launch snapshot is restored with both flags cleared, keeping
            // programs and cursors so a later trigger can retry.
            updateState(
                current.copy(
                    isLoading = false,
                    isLoadingMore = false
                )
            )
            // Cancellation, such as leaving composition, resets the flags without a toast. Other
            // errors show their message, or the fallback text when the message is null.
            if (t !is CancellationException) {
                ToastUtil.show(UiFactory.normalToastText(t.message ?: "加载失败"))
            }
        }
    }
}
