/*
 * Shows a discover page that loads a main response once and then renders a tab bar. The "all" tab
 * shows content from that response, and every other tab pages through program lists fetched by tab
 * and tag. Paging state for each tab sits in a SnapshotStateMap keyed by tab key, owned by
 * DiscoverTabScreen and passed to plain handler functions. Those handlers all send requests
 * through loadTab, which writes loading flags before it launches, so its guards drop overlapping
 * requests. The content composables read one DiscoverTabState value, render tag chips, a popup tag
 * menu and a lazy list, and call back into the handlers for clicks and scroll-triggered paging.
 */
package discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.album.PlayCardController
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.launchContext
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import app.ui.LfColor
import app.ui.LfTextStyle
import app.ui.PageId
import app.ui.RiveOverlayProvider
import app.ui.UiFactory
import app.ui.subscribe.LoadingItems
import app.ui.subscribe.ProgramItemForDiscover
import app.ui.subscribe.ProgramItemForNovel
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.DiscoverApi
import com.cynolin.laifufm.util.DiscoverContentTab
import com.cynolin.laifufm.util.DiscoverContentTag
import com.cynolin.laifufm.util.DiscoverMainResp
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.exceptionHandler
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Paging state of one discover content tab, kept per tab key. The field order is the one
 * loadTab's positional copy follows.
 */
data class DiscoverTabState(
    val programs: List<HomeRecommend> = emptyList(),
    val tags: List<DiscoverContentTag> = emptyList(),
    val selectedTagKey: String? = null,
    val cursor: String? = null,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isLoaded: Boolean = false,
)

@Composable
fun DiscoverTabScreen() {
    /**
     * Stays null until getMain returns, and stays null if the request throws, so the screen then
     * composes nothing.
     */
    val mainRespState = remember { mutableStateOf<DiscoverMainResp?>(null) }
    /**
     * Keyed on Unit, so the main request runs once each time this composable enters composition.
     */
    LaunchedEffect(Unit) {
        // The overlay and the error handler are both read here, outside the launched coroutine,
        // and captured by it.
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler
        launch(launchContext()) {
            try {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(loading)
                }
                mainRespState.value = DiscoverApi.getMain()
            } catch (e: Exception) {
                // ensureActive rethrows when this coroutine has been cancelled, so a cancellation
                // caused by leaving composition is not passed to onError.
                ensureActive()
                onError.invoke(e)
            } finally {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(null)
                }
            }
        }
    }
    // Nothing below is composed until the main response arrives.
    val mainResp = mainRespState.value ?: return
    /**
     * Not keyed, so loaded programs, cursors and tags survive switching away from a tab and back.
     */
    val states = remember { mutableStateMapOf<String, DiscoverTabState>() }
    val scope = rememberCoroutineScope()
    /**
     * When the server sends no content tabs, one local "all" tab is used, which keeps tabs.first()
     * below from throwing.
     */
    val tabs = mainResp.contentTabs.ifEmpty { listOf(DiscoverContentTab("all", "全部")) }
    /**
     * Keyed on the tab list, so a new list resets the selection to its first tab.
     */
    val selectedKey = remember(tabs) { mutableStateOf(tabs.first().key) }
    /**
     * A tab with no entry yet reads as empty, not loading and not loaded.
     */
    val tabState = states[selectedKey.value] ?: DiscoverTabState()
    /**
     * Reports the initially shown tab once; later switches are reported as clicks in
     * onTabSelected.
     */
    LaunchedEffect(Unit) {
        ClickReporter.discoverTabView(selectedKey.value)
    }
    /**
     * Covers a first tab other than "all". After a click, onTabSelected has already written
     * isLoading, so this check sees it and starts no second request.
     */
    LaunchedEffect(selectedKey.value) {
        if (selectedKey.value != "all" && !tabState.isLoaded && !tabState.isLoading) {
            loadTab(states, scope, selectedKey.value)
        }
    }
    Column(modifier = Modifier.fillMaxSize().background(LfColor.SystemWhite)) {
        discoverTabBar(tabs, selectedKey.value) { tab -> onTabSelected(states, selectedKey, scope, tab) }
        // The "all" tab never goes through loadTab; its content comes from the main response.
        if (selectedKey.value == "all") {
            discoverAllTabContent(mainResp)
        } else {
            programTabContent(
                selectedKey.value,
                tabState,
                { tag -> onTagSelected(tabState, states, selectedKey, scope, tag) },
                { loadMoreTab(selectedKey, states, scope) },
                { item -> reportProgramClick(selectedKey, item) }
            )
        }
    }
}

/**
 * Reports the click, switches the selection and loads a tab only the first time it has data to
 * fetch. A tab whose earlier load failed still has isLoaded false, so selecting it again retries.
 */
fun onTabSelected(
    states: SnapshotStateMap<String, DiscoverTabState>,
    selectedKey: MutableState<String>,
    scope: CoroutineScope,
    tab: DiscoverContentTab
) {
    ClickReporter.discoverTabClick(tab.key)
    selectedKey.value = tab.key
    val state = states[tab.key] ?: DiscoverTabState()
    if (tab.key != "all" && !state.isLoaded && !state.isLoading) {
        loadTab(states, scope, tab.key)
    }
}

/**
 * state is the DiscoverTabState value captured at composition; clicking the tag that is already
 * selected does nothing.
 */
fun onTagSelected(
    state: DiscoverTabState,
    states: SnapshotStateMap<String, DiscoverTabState>,
    selectedKey: MutableState<String>,
    scope: CoroutineScope,
    tag: DiscoverContentTag
) {
    if (state.selectedTagKey != tag.key) {
        // loadTab stores the new tag with its loading flags so the chip shows as selected
        // immediately. If a full load is already running, the tag is stored here and loadTab
        // starts no request.
        if (state.isLoading) states[selectedKey.value] = state.copy(selectedTagKey = tag.key)
        // The tab is usually already loaded here, so the centered spinner in programTabContent
        // stays hidden and the overlay from emitLoading is the only loading cue.
        loadTab(
            states = states,
            scope = scope,
            key = selectedKey.value,
            overrideTag = tag.key,
            emitLoading = true
        )
    }
}

/**
 * Asks for the next page of the selected tab; loadTab returns without a request when there is no
 * cursor or any load is running.
 */
fun loadMoreTab(
    selectedKey: MutableState<String>,
    states: SnapshotStateMap<String, DiscoverTabState>,
    scope: CoroutineScope
) {
    loadTab(
        states = states,
        scope = scope,
        key = selectedKey.value,
        loadMore = true
    )
}

/**
 * Reports a play click with the selected tab key as switchTabTag.
 */
fun reportProgramClick(
    selectedKey: MutableState<String>,
    discoverTabProgram: HomeRecommend
) {
    ClickReporter.clickPlay(discoverTabProgram.programId, PageId.DiscoverTab, switchTabTag = selectedKey.value)
}

/**
 * Fetches one page of 20 for a tab. A full load starts from a null cursor and replaces the
 * programs, while loadMore continues from the stored cursor and appends. The flags are written
 * synchronously before launching, so a second call in the same frame already sees them.
 */
fun loadTab(
    states: SnapshotStateMap<String, DiscoverTabState>,
    scope: CoroutineScope,
    key: String,
    loadMore: Boolean = false,
    overrideTag: String? = null,
    emitLoading: Boolean = false
) {
    val state = states[key] ?: DiscoverTabState()
    if (loadMore) {
        // Paging waits for any running load, full or paging.
        if (state.isLoading || state.isLoadingMore) {
            return
        }
        // A null or blank cursor is treated as the end of the list.
        if (state.cursor.isNullOrBlank()) {
            return
        }
    } else if (state.isLoading) {
        return
    }
    // Without an override the stored tag is kept, so further pages stay within the current tag.
    val tagKey = overrideTag ?: state.selectedTagKey
    val cursor = if (loadMore) state.cursor else null
    // For example, loadMore true writes isLoading false and isLoadingMore true, and a full load
    // writes the opposite.
    states[key] = state.copy(selectedTagKey = tagKey, isLoading = !loadMore, isLoadingMore = loadMore)
    val loading = if (emitLoading) RiveOverlayProvider(AppResources.riveLoading) else null
    val onError = exceptionHandler
    // Runs in the composition's coroutine scope, so leaving the screen cancels the request.
    scope.launch(launchContext()) {
        try {
            if (loading != null) {
                EventViewModel.loadingFlow.emit(loading)
            }
            try {
                val resp = DiscoverApi.getContentTab(key, cursor, 20, tagKey)
                for (recommend in resp.list) {
                    // Marks each fetched item with the page it was fetched on before it is stored.
                    recommend.fromPage = PageId.DiscoverTab
                }
                // A response without tags keeps the previous tag list, so the chip row does not
                // disappear on pages that omit it.
                val tags = if (!resp.tags.isNullOrEmpty()) resp.tags else state.tags
                // keep the requested tag only while the new tag list still contains it
                val resolvedTag = tagKey?.takeIf { requested ->
                    tags.isEmpty() || tags.any { tag -> tag.key == requested }
                } ?: findDefaultTagKey(tags)
                // Duplicates keep their first occurrence. For example, stored [a, b] plus page [b,
                // c] gives [a, b, c].
                val programs = if (loadMore) {
                    (state.programs + resp.list).distinctBy { it.programId }
                } else {
                    resp.list
                }
                // This copies from the state read before the request started, so anything written
                // to states[key] during the request is replaced by this result. The arguments are
                // positional and must follow DiscoverTabState's constructor order.
                // A tag chosen while this request ran (stored by onTagSelected) is loaded next.
                val chosenTag = states[key]?.selectedTagKey
                // The response cursor replaces the old one; a null or blank cursor stops further
                // paging.
                states[key] = state.copy(programs, tags, resolvedTag, resp.cursor, false, false, true)
                // Reloads only when the tag stored during the request differs from both the tag at
                // the start and the tag just requested. The recursive call reads the state written
                // on the line above, so its isLoading false passes the guard.
                if (chosenTag != null && chosenTag != state.selectedTagKey && chosenTag != tagKey) loadTab(states, scope, key, overrideTag = chosenTag, emitLoading = true)
            } catch (e: Exception) {
                states[key] = state.copy(isLoading = false, isLoadingMore = false)
                // A cancelled request clears its flags but shows no toast.
                if (e !is CancellationException) {
                    ToastUtil.show(UiFactory.normalToastText(e.message ?: "加载失败"))
                }
            }
        } catch (e: Exception) {
            ensureActive()
            onError.invoke(e)
        } finally {
            if (loading != null) {
                EventViewModel.loadingFlow.emit(null)
            }
        }
    }
}

@Composable
fun discoverTabBar(
    tabs: List<DiscoverContentTab>,
    selectedKey: String,
    onTabClick: (DiscoverContentTab) -> Unit,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // Tab keys serve as item keys and must be unique, since Compose lazy lists reject
        // duplicate keys.
        items(tabs, key = { tab -> tab.key }) { tab ->
            Text(
                text = tab.title,
                modifier = Modifier.clickable { onTabClick(tab) },
                color = if (tab.key == selectedKey) colorResource(AppColors.chipTextSelected) else LfColor.LabelSecondary,
                style = LfTextStyle.B1
            )
        }
    }
    // A one-pixel-high divider under the tab titles, drawn outside the LazyRow.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(LfColor.SystemGray6))
}

/**
 * One rounded tag label; the selected one uses the chip colors, and the others use gray.
 */
@Composable
fun tagChip(
    tag: DiscoverContentTag,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Text(
        text = tag.title,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) colorResource(AppColors.chipBackgroundSelected) else LfColor.SystemGray6)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) colorResource(AppColors.chipTextSelected) else LfColor.LabelSecondary,
        style = LfTextStyle.B1
    )
}

@Composable
fun tagFilterRow(
    tags: List<DiscoverContentTag>,
    selectedKey: String?,
    showMenu: MutableState<Boolean>,
    onTagClick: (DiscoverContentTag) -> Unit,
) {
    val listState = rememberLazyListState()
    LaunchedEffect(tags, selectedKey) {
        // indexOfFirst gives -1 when no tag matches, which skips the scroll.
        val index = tags.indexOfFirst { tag -> tag.key == selectedKey }
        // keep two tags visible before the selected one
        if (index >= 2) {
            // For example, a selected index of 5 scrolls to item 3.
            listState.animateScrollToItem(index - 2)
        }
    }
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        LazyRow(
            modifier = Modifier.weight(1f),
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(tags, key = { tag -> tag.key }) { tag ->
                tagChip(tag, tag.key == selectedKey) { onTagClicked(showMenu, onTagClick, tag) }
            }
        }
        // The arrow opens the full tag menu in the popup below.
        Icon(
            painter = painterResource(AppDrawables.arrowDown),
            contentDescription = null,
            modifier = tagArrowModifier().clickable { showMenu.value = true }.padding(6.dp),
            tint = LfColor.LabelSecondary
        )
        if (showMenu.value) {
            // Tapping outside a focusable popup, or pressing back, goes through onDismissRequest
            // and closes the menu.
            Popup(
                alignment = Alignment.TopStart,
                onDismissRequest = { showMenu.value = false },
                properties = PopupProperties(focusable = true)
            ) {
                tagFilterContent(showMenu, tags, selectedKey, onTagClick)
            }
        }
    }
}

/**
 * Shared by the row's arrow and the menu's close arrow, so both have the same circle.
 */
@Composable
private fun tagArrowModifier(): Modifier =
    Modifier.padding(start = 30.dp).size(28.dp).clip(CircleShape).background(LfColor.SystemGray6)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun tagFilterContent(
    showMenu: MutableState<Boolean>,
    tags: List<DiscoverContentTag>,
    selectedKey: String?,
    onTagClick: (DiscoverContentTag) -> Unit,
) {
    // Only the bottom corners are rounded.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(0.dp, 0.dp, 20.dp, 20.dp))
            .background(LfColor.SystemWhite)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("点击选择你想听的分类", fontWeight = FontWeight.Medium, style = LfTextStyle.C1)
            // Rotated 180 degrees so the same arrow points up, and it closes the menu.
            Icon(
                painter = painterResource(AppDrawables.arrowDown),
                contentDescription = null,
                modifier = tagArrowModifier()
                    .clickable { showMenu.value = false }
                    .padding(6.dp)
                    .graphicsLayer { rotationZ = 180.0f },
                tint = LfColor.LabelSecondary
            )
        }
        // Shows every tag, wrapping onto as many lines as needed.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            for (tag in tags) {
                tagChip(tag, tag.key == selectedKey) { onTagClicked(showMenu, onTagClick, tag) }
            }
        }
    }
}

/**
 * Used by chips in both the row and the menu; it closes the menu before passing the tag on.
 */
fun onTagClicked(
    showMenu: MutableState<Boolean>,
    onTagClick: (DiscoverContentTag) -> Unit,
    tag: DiscoverContentTag
) {
    showMenu.value = false
    onTagClick(tag)
}

/**
 * For example, [pop, all] gives "all", [pop, rock] gives "pop", and an empty list gives null.
 */
fun findDefaultTagKey(
    tags: List<DiscoverContentTag>
): String? {
    return tags.firstOrNull { tag ->
        tag.key == "all"
    }?.key ?: tags.firstOrNull()?.key
}

@Composable
fun programTabContent(
    tabKey: String,
    tabState: DiscoverTabState,
    onTagClick: (DiscoverContentTag) -> Unit,
    onLoadMore: () -> Unit,
    onProgramClick: (HomeRecommend) -> Unit,
) {
    // Everything remembered inside is per tab, so switching tabs starts with a fresh scroll
    // position and a closed menu.
    key(tabKey) {
        val listState = rememberLazyListState()
        // tabState is a plain value and not state, so the derived state is rebuilt whenever the
        // cursor or loading flags change.
        val nearLastPage = remember(listState, tabState.cursor, tabState.isLoading, tabState.isLoadingMore) {
            derivedStateOf { isNearLastPage(listState, tabState) }
        }
        // Keyed on tabKey and the flag, so the load runs each time the flag turns true.
        // Repeats are dropped by loadTab's guards.
        LaunchedEffect(tabKey, nearLastPage.value) {
            if (nearLastPage.value) {
                onLoadMore()
            }
        }
        // back to the top whenever the selected tag changes; this also runs once when the tab
        // content first appears
        LaunchedEffect(tabState.selectedTagKey) {
            listState.scrollToItem(0)
        }
        // The spinner shows only before the first successful load; later reloads keep the old list
        // visible.
        if (tabState.isLoading && !tabState.isLoaded) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            val showMenu = remember { mutableStateOf(false) }
            if (tabState.tags.isNotEmpty()) {
                tagFilterRow(tabState.tags, tabState.selectedTagKey, showMenu, onTagClick)
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().drawWithContent {
                    drawContent()
                    if (showMenu.value) {
                        drawRect(Color.Black.copy(alpha = 0.7f))
                    }
                },
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                programList(tabState, tabKey, onProgramClick)
            }
        }
    }
}

/**
 * For example, with 20 items the threshold is 17, so a last visible index of 17 or more returns
 * true. The total also counts the empty and loading footer items.
 */
fun isNearLastPage(
    listState: LazyListState,
    tabState: DiscoverTabState
): Boolean {
    val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
    // -1 when no item is visible, which never reaches the threshold.
    val lastIndex = lastVisible?.index ?: -1
    var total = listState.layoutInfo.totalItemsCount
    val cursor = tabState.cursor
    if (!cursor.isNullOrBlank() && !tabState.isLoading && !tabState.isLoadingMore && total > 0) {
        total -= 3
        if (lastIndex >= total) {
            return true
        }
    }
    return false
}

fun LazyListScope.programList(
    tabState: DiscoverTabState,
    tabKey: String,
    onProgramClick: (HomeRecommend) -> Unit,
) {
    val programs = tabState.programs
    // Each key joins the tab key and program id. loadTab removes duplicate ids when it appends,
    // and Compose requires the keys to be unique.
    items(
        programs.size,
        key = { index -> programKey(tabKey, programs[index]) },
        contentType = { "program" }
    ) { index ->
        val program = programs[index]
        discoverProgramItem(program, tabKey) { onProgramClick(program) }
    }
    // The empty placeholder shows only after a completed load with no programs, not while the
    // first load runs.
    if (tabState.isLoaded && tabState.programs.isEmpty()) {
        item(key = tabKey + "_empty") { LoadingItems.empty() }
    }
    if (tabState.isLoadingMore) {
        item(key = tabKey + "_loading_more") { LoadingItems.loadingMore() }
    }
}

/** One program row of a content tab: the novel tab has its own card, the book tab hides the show time. */
@Composable
fun discoverProgramItem(item: HomeRecommend, tab: String, callback: () -> Unit) {
    // On the novel tab, a tap runs the callback and then starts playback through
    // PlayCardController.
    if (tab == "novel") {
        ProgramItemForNovel(item) { callback(); PlayCardController.play(item) }
    } else {
        ProgramItemForDiscover(item, tab == "book", callback)
    }
}

/**
 * For example, tab "book" and program id 42 give "book_42".
 */
fun programKey(
    tabKey: String,
    recommend: HomeRecommend
): Any {
    return tabKey + "_" + recommend.programId
}
