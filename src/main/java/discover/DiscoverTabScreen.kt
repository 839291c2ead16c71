package discover

import B5.C0_2
import B5.N0_2
import B5.Z_2
import C0.L0_2
import C0.M0_2
import C0.v0_2
import F.O0_2
import F.a1_2
import F.b0_2
import F.d1_2
import F.e1_2
import F.g1_2
import F.h_2
import G5.v_2
import H.X_2
import H.a0_2
import H.d_2
import N7.M_2
import N7.N_2
import W0.g_2
import c1.a_2
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.DiscoverApi
import com.cynolin.laifufm.util.DiscoverContentTab
import com.cynolin.laifufm.util.DiscoverContentTag
import com.cynolin.laifufm.util.DiscoverMainResp
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.l_2
import d0.p0_2
import d0.q3_2
import g0.C_2
import g0.H0_2
import g0.U1_2
import g0.g2_2
import g0.l1_2
import g0.l2_2
import g0.r_2
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import s0.G_2
import t1.i_2
import x1.w_2
import z.F_2
import app.painter.j_2

fun discoverScreen(parentComposer: r_2, changed: Int) {
    val composer = parentComposer.o(-570140118)
    if (composer.z(changed != 0, changed and 1)) {
        if (C_2.j()) {
            C_2.n(-570140118, changed, -1, "com.cynolin.laifufm.ui.home.discover.DiscoverScreen (DiscoverTabScreen.kt:81)")
        }
        var mainRespValue = composer.f()
        if (mainRespValue === r_2.a.a()) {
            mainRespValue = U1_2.i(null, null, 2, null)
            composer.I(mainRespValue)
        }
        val mainRespState = mainRespValue as H0_2<DiscoverMainResp?>
        var loadMainEffect = composer.f()
        if (loadMainEffect === r_2.a.a()) {
            val effect: suspend M_2.() -> Unit = {
                val loading = com.github.dravedor.utils.ui.e_2.c_4.g().b()
                val onError = com.github.dravedor.utils.ui.n_2.c()
                val request: suspend M_2.() -> Unit = {
                    try {
                        if (loading != null) {
                            l_2.b.n().emit(loading)
                        }
                        // On failure the response stays null, so the screen keeps showing nothing.
                        setMainResp(mainRespState, DiscoverApi.getMain())
                    } catch (e: Exception) {
                        N_2.g(this)
                        onError.invoke(e)
                    } finally {
                        if (loading != null) {
                            l_2.b.n().emit(null)
                        }
                    }
                }
                N7.g_2.d(this, G5.b_2.a(), null, request, 2, null)
            }
            loadMainEffect = effect
            composer.I(loadMainEffect)
        }
        g0.g0_2.d(Unit, loadMainEffect as suspend M_2.() -> Unit, composer, 6)
        val mainResp = getMainResp(mainRespState)
        // Nothing below is composed until the main response arrives. The restart path re-enters
        // discoverScreen just as the normal one does.
        if (mainResp == null) {
            if (C_2.j()) {
                C_2.m()
            }
            composer.u()?.a { restartComposer, flags ->
                updateDiscoverScreenAlt(changed, restartComposer, flags)
            }
            return
        }
        var statesValue = composer.f()
        if (statesValue === r_2.a.a()) {
            statesValue = U1_2.g()
            composer.I(statesValue)
        }
        val states = statesValue as G_2<String, DiscoverTabState>
        var scopeValue = composer.f()
        if (scopeValue === r_2.a.a()) {
            scopeValue = g0.g0_2.j(q7.j_2.a, composer)
            composer.I(scopeValue)
        }
        val scope = scopeValue as M_2
        // An empty contentTabs falls back to a single "all" tab, so tabs.first() below cannot
        // throw.
        val tabs = mainResp.contentTabs.ifEmpty { listOf(DiscoverContentTab("all", "全部")) }
        val tabsChanged = composer.S(tabs)
        var selectedKeyValue = composer.f()
        if (tabsChanged || selectedKeyValue === r_2.a.a()) {
            // The selection resets to the first tab whenever the tab list changes.
            selectedKeyValue = U1_2.i(tabs.first().key, null, 2, null)
            composer.I(selectedKeyValue)
        }
        val selectedKey = selectedKeyValue as H0_2<String>
        // A tab with no entry yet reads as a default DiscoverTabState.
        val tabState = states[getSelectedKey(selectedKey)] ?: DiscoverTabState()
        val tabShowChanged = composer.S(selectedKey)
        var tabShowEffect = composer.f()
        if (tabShowChanged || tabShowEffect === r_2.a.a()) {
            val effect: suspend M_2.() -> Unit = {
                ClickReporter.discoverTabView(getSelectedKey(selectedKey))
            }
            tabShowEffect = effect
            composer.I(tabShowEffect)
        }
        g0.g0_2.d(Unit, tabShowEffect as suspend M_2.() -> Unit, composer, 6)
        val effectKey = getSelectedKey(selectedKey)
        val tabLoadChanged = composer.S(selectedKey) or composer.k(tabState) or composer.k(scope)
        var tabLoadEffect = composer.f()
        if (tabLoadChanged || tabLoadEffect === r_2.a.a()) {
            val currentState = tabState
            val effect: suspend M_2.() -> Unit = {
                if (getSelectedKey(selectedKey) != "all" && !currentState.isLoaded && !currentState.isLoading) {
                    loadTab(states, scope, getSelectedKey(selectedKey))
                }
            }
            tabLoadEffect = effect
            composer.I(tabLoadEffect)
        }
        // Keyed on the selected key, so this runs once per tab switch and on first display.
        g0.g0_2.d(effectKey, tabLoadEffect as suspend M_2.() -> Unit, composer, 0)
        val modifier = z.j_2.d(g1_2.f(v0.m_2.c, 0.0f, 1, null), Z_2.a.f(composer, 6), null, 2, null)
        val measurePolicy = F.u_2.a(F.c_2.a.h(), v0.e_2.a.k(), composer, 0)
        val compositeKeyHash = g0.m_2.b(composer, 0).hashCode()
        val localMap = composer.E()
        val materialized = v0.k_2.e(composer, modifier)
        val nodeCompanion = g_2.f0
        val constructor = nodeCompanion.b()
        if (composer.s() == null) {
            g0.m_2.d()
        }
        composer.q()
        if (composer.l()) {
            composer.v(constructor)
        } else {
            composer.G()
        }
        val updater = l2_2.b(composer)
        l2_2.f(updater, measurePolicy, nodeCompanion.d())
        l2_2.f(updater, localMap, nodeCompanion.f())
        l2_2.c(updater, compositeKeyHash, nodeCompanion.c())
        l2_2.d(updater, nodeCompanion.a())
        l2_2.f(updater, materialized, nodeCompanion.e())
        val barKey = getSelectedKey(selectedKey)
        val tabClickChanged = composer.S(selectedKey) or composer.k(scope)
        var onTabClick = composer.f()
        if (tabClickChanged || onTabClick === r_2.a.a()) {
            onTabClick = { tab: DiscoverContentTab ->
                onTabSelected(states, selectedKey, scope, tab)
            }
            composer.I(onTabClick)
        }
        discoverTabBar(tabs, barKey, onTabClick as (DiscoverContentTab) -> Unit, composer, 0)
        // "all" shows the main response content; every other key shows the paged tab content.
        if (getSelectedKey(selectedKey) == "all") {
            composer.T(-1786614570)
            discoverAllTabContent(mainResp, composer, 0)
            composer.H()
        } else {
            composer.T(-1786521601)
            val contentKey = getSelectedKey(selectedKey)
            val tagClickChanged = composer.k(tabState) or composer.S(selectedKey) or composer.k(scope)
            var onTagClick = composer.f()
            if (tagClickChanged || onTagClick === r_2.a.a()) {
                val currentState = tabState
                onTagClick = { tag: DiscoverContentTag ->
                    onTagSelected(currentState, states, selectedKey, scope, tag)
                }
                composer.I(onTagClick)
            }
            val loadMoreChanged = composer.k(scope) or composer.S(selectedKey)
            var onLoadMore = composer.f()
            if (loadMoreChanged || onLoadMore === r_2.a.a()) {
                onLoadMore = {
                    loadMoreTab(selectedKey, states, scope)
                }
                composer.I(onLoadMore)
            }
            val programClickChanged = composer.S(selectedKey)
            var onProgramClick = composer.f()
            if (programClickChanged || onProgramClick === r_2.a.a()) {
                onProgramClick = { item: HomeRecommend ->
                    reportProgramClick(selectedKey, item)
                }
                composer.I(onProgramClick)
            }
            programTabContent(
                contentKey,
                tabState,
                onTagClick as (DiscoverContentTag) -> Unit,
                onLoadMore as () -> Unit,
                onProgramClick as (HomeRecommend) -> Unit,
                composer,
                0
            )
            composer.H()
        }
        composer.Q()
        if (C_2.j()) {
            C_2.m()
        }
    } else {
        composer.x()
    }
    composer.u()?.a { restartComposer, flags ->
        updateDiscoverScreen(changed, restartComposer, flags)
    }
}

fun getSelectedKey(
    selectedKey: H0_2<String>
): String {
    return selectedKey.value
}

fun setSelectedKey(
    selectedKey: H0_2<String>,
    key: String
) {
    selectedKey.value = key
}

fun getMainResp(
    mainRespState: H0_2<DiscoverMainResp?>
): DiscoverMainResp? {
    return mainRespState.value
}

fun onTabSelected(
    states: G_2<String, DiscoverTabState>,
    selectedKey: H0_2<String>,
    scope: M_2,
    tab: DiscoverContentTab
) {
    // The click is tracked even when the tab is already selected.
    ClickReporter.discoverTabClick(tab.key)
    // The key is set before loading so the screen switches at once, while the request is still
    // running.
    setSelectedKey(selectedKey, tab.key)
    val state = states[tab.key] ?: DiscoverTabState()
    // Re-selecting a tab loads it only if it has not loaded yet and is not loading.
    if (tab.key != "all" && !state.isLoaded && !state.isLoading) {
        loadTab(states, scope, tab.key)
    }
}

fun onTagSelected(
    state: DiscoverTabState,
    states: G_2<String, DiscoverTabState>,
    selectedKey: H0_2<String>,
    scope: M_2,
    tag: DiscoverContentTag
) {
    // Choosing the tag that is already selected does nothing.
    if (state.selectedTagKey != tag.key) {
        // The new tag is stored before the request so the chip shows as selected immediately. If a
        // full load is already running, the tag is stored but loadTab starts no request.
        states[getSelectedKey(selectedKey)] = state.copy(selectedTagKey = tag.key)
        loadTab(
            states = states,
            scope = scope,
            key = getSelectedKey(selectedKey),
            overrideTag = tag.key,
            emitLoading = true
        )
    }
}

fun loadMoreTab(
    selectedKey: H0_2<String>,
    states: G_2<String, DiscoverTabState>,
    scope: M_2
) {
    loadTab(
        states = states,
        scope = scope,
        key = getSelectedKey(selectedKey),
        loadMore = true
    )
}

fun reportProgramClick(
    selectedKey: H0_2<String>,
    discoverTabProgram: HomeRecommend
) {
    // The program click is reported with the key of the tab it came from.
    ClickReporter.clickPlay(discoverTabProgram.programId, C0_2.DiscoverTab, switchTabTag = getSelectedKey(selectedKey))
}

fun loadTab(
    states: G_2<String, DiscoverTabState>,
    scope: M_2,
    key: String,
    loadMore: Boolean = false,
    overrideTag: String? = null,
    emitLoading: Boolean = false
) {
    val state = states[key] ?: DiscoverTabState()
    // Load-more is dropped while any load is running, or when there is no cursor (null or blank
    // means no further page).
    if (loadMore) {
        if (state.isLoading || state.isLoadingMore) {
            return
        }
        if (state.cursor.isNullOrBlank()) {
            return
        }
    } else if (state.isLoading) {
        return
    }
    val tagKey = overrideTag ?: state.selectedTagKey
    // A full load always starts from the first page with a null cursor, so a new tag never
    // continues the previous tag's paging.
    val cursor = if (loadMore) state.cursor else null
    // The flags are set before the request starts so that repeated calls hit the guards above.
    // isLoading and isLoadingMore are never both set by this line.
    states[key] = state.copy(isLoading = !loadMore, isLoadingMore = loadMore)
    // A loading signal is emitted only for tag changes. Tab switches and load-more rely on the
    // in-list spinner and footer instead.
    val loading = if (emitLoading) B5.g0_2(g5.p_2.b0) else null
    val onError = com.github.dravedor.utils.ui.n_2.c()
    val request: suspend M_2.() -> Unit = {
        try {
            if (loading != null) {
                l_2.b.n().emit(loading)
            }
            try {
                // Pages are requested 20 items at a time.
                val resp = DiscoverApi.getContentTab(key, cursor, 20, tagKey)
                for (recommend in resp.list) {
                    // Each item is tagged with the discover tab as its source page before it is
                    // stored.
                    recommend.fromPage = C0_2.DiscoverTab
                }
                // A response with null or empty tags keeps the tags already known, so a page
                // without tags does not clear the filter row.
                val tags = if (!resp.tags.isNullOrEmpty()) resp.tags else state.tags
                // keep the requested tag only while the new tag list still contains it
                val resolvedTag = tagKey?.takeIf { requested ->
                    tags.isEmpty() || tags.any { tag -> tag.key == requested }
                } ?: findDefaultTagKey(tags)
                // Load-more appends the new page and drops repeated programIds, keeping the first
                // occurrence. For example, [A, B] plus [B, C] gives [A, B, C]. A full load
                // replaces the list.
                val programs = if (loadMore) {
                    (state.programs + resp.list).distinctBy { it.programId }
                } else {
                    resp.list
                }
                // This copies from the state read before the request started, so anything written
                // to states[key] during the request is replaced by this result. The arguments are
                // positional and must follow DiscoverTabState's constructor order.
                states[key] = state.copy(programs, tags, resolvedTag, resp.cursor, false, false, true)
            } catch (e: Exception) {
                // On failure both flags are cleared and isLoaded keeps its old value. A tab that
                // never loaded is tried again the next time it is selected.
                states[key] = state.copy(isLoading = false, isLoadingMore = false)
                // Cancellation clears the flags silently. Any other error shows its message, or
                // "加载失败" when the message is null.
                if (e !is CancellationException) {
                    v_2.b(N0_2.d(e.message ?: "加载失败", false, 2, null), null, 1, null)
                }
            }
        } catch (e: Exception) {
            N_2.g(this)
            onError.invoke(e)
        } finally {
            // The loading signal is cleared in finally, so it is reset after success, error or
            // cancellation, but only if one was emitted.
            if (loading != null) {
                l_2.b.n().emit(null)
            }
        }
    }
    N7.g_2.d(scope, G5.b_2.a(), null, request, 2, null)
}

fun discoverTabBar(
    tabs: List<DiscoverContentTab>,
    selectedKey: String,
    onTabClick: (DiscoverContentTab) -> Unit,
    parentComposer: r_2,
    changed: Int
) {
    var dirty = changed
    val composer = parentComposer.o(241610710)
    if ((changed and 6) == 0) {
        dirty = (if (composer.k(tabs)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.S(selectedKey)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.k(onTabClick)) 256 else 128)
    }
    // 0x93 is 147, the bits 0x80, 0x10, 0x02 and 0x01. 146 is the same mask without bit 0x01.
    if (composer.z((dirty and 0x93) != 146, dirty and 1)) {
        if (C_2.j()) {
            C_2.n(241610710, dirty, -1, "com.cynolin.laifufm.ui.home.discover.DiscoverTabBar (DiscoverTabScreen.kt:218)")
        }
        val modifier = O0_2.r(g1_2.h(v0.m_2.c, 0.0f, 1, null), 0.0f, i_2.g(8f), 0.0f, 0.0f, 13, null)
        val contentPadding = O0_2.g(i_2.g(16f), 0.0f, 2, null)
        val arrangement = F.c_2.a.o(i_2.g(24f))
        val contentChanged = ((dirty and 0x380) == 256) or (composer.k(tabs) or ((dirty and 0x70) == 32))
        var content = composer.f()
        if (contentChanged || content === r_2.a.a()) {
            content = { scope: H.O_2 ->
                tabRowContent(tabs, selectedKey, onTabClick, scope)
            }
            composer.I(content)
        }
        d_2.e(modifier, null, contentPadding, false, arrangement, null, null, false, null, content as (H.O_2) -> Unit, composer, 24966, 490)
        h_2.b(z.j_2.d(g1_2.i(g1_2.h(v0.m_2.c, 0.0f, 1, null), i_2.g(1f)), Z_2.a.d(composer, 6), null, 2, null), composer, 0)
        if (C_2.j()) {
            C_2.m()
        }
    } else {
        composer.x()
    }
    composer.u()?.a { restartComposer, flags ->
        updateTabBar(tabs, selectedKey, onTabClick, changed, restartComposer, flags)
    }
}

fun tabRowContent(
    tabs: List<DiscoverContentTab>,
    selectedKey: String,
    onTabClick: (DiscoverContentTab) -> Unit,
    scope: H.O_2
) {
    val keyOf = { tab: DiscoverContentTab -> tabKey(tab) }
    val contentTypeOf = { _: DiscoverContentTab -> null }
    scope.a(
        tabs.size,
        { index: Int -> keyOf(tabs[index]) },
        { index: Int -> contentTypeOf(tabs[index]) },
        o0.m_2.b(802480018, true, { _: Any?, index: Int, itemComposer: r_2, _: Int ->
            val tab = tabs[index]
            val textColor = if (tab.key == selectedKey) a_2.a(g5.i_2.t, itemComposer, 0) else Z_2.a.b(itemComposer, 6)
            q3_2.j(tab.title, F_2.p(v0.m_2.c, false, null, null, null, { onTabClick(tab) }, 15, null), textColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, B5.a0_2.a.b(itemComposer, 6), itemComposer, 0, 0, 131064)
        })
    )
}

fun tabKey(
    tab: DiscoverContentTab
): Any {
    return tab.key
}

fun updateTabBar(
    tabs: List<DiscoverContentTab>,
    selectedKey: String,
    onTabClick: (DiscoverContentTab) -> Unit,
    changed: Int,
    composer: r_2,
    flags: Int
) {
    discoverTabBar(tabs, selectedKey, onTabClick, composer, l1_2.a(changed or 1))
}

fun tagChip(
    tag: DiscoverContentTag,
    selected: Boolean,
    onClick: () -> Unit,
    parentComposer: r_2,
    changed: Int
) {
    var dirty = changed
    val composer = parentComposer.o(-62795836)
    if ((changed and 6) == 0) {
        dirty = (if (composer.S(tag)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.c(selected)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.k(onClick)) 256 else 128)
    }
    if (composer.z((dirty and 0x93) != 146, dirty and 1)) {
        if (C_2.j()) {
            C_2.n(-62795836, dirty, -1, "com.cynolin.laifufm.ui.home.discover.DiscoverTagChip (DiscoverTabScreen.kt:488)")
        }
        val title = tag.title
        val textStyle = B5.a0_2.a.b(composer, 6)
        val textColor: Long
        if (selected) {
            composer.T(-217249185)
            textColor = a_2.a(g5.i_2.t, composer, 0)
        } else {
            composer.T(-217247886)
            textColor = Z_2.a.b(composer, 6)
        }
        composer.H()
        val modifier = z0.f_2.a(v0.m_2.c, M.g_2.c(i_2.g(16f)))
        val background: Long
        if (selected) {
            composer.T(-217243259)
            background = a_2.a(g5.i_2.z, composer, 0)
            composer.H()
        } else {
            composer.T(-217241265)
            background = Z_2.a.d(composer, 6)
            composer.H()
        }
        q3_2.j(title, O0_2.o(F_2.p(z.j_2.d(modifier, background, null, 2, null), false, null, null, null, onClick, 15, null), i_2.g(12f), i_2.g(6f)), textColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, composer, 0, 0, 131064)
        if (C_2.j()) {
            C_2.m()
        }
    } else {
        composer.x()
    }
    composer.u()?.a { restartComposer, flags ->
        updateTagChip(tag, selected, onClick, changed, restartComposer, flags)
    }
}

fun updateTagChip(
    tag: DiscoverContentTag,
    selected: Boolean,
    onClick: () -> Unit,
    changed: Int,
    composer: r_2,
    flags: Int
) {
    tagChip(tag, selected, onClick, composer, l1_2.a(changed or 1))
}

fun tagFilterRow(
    tags: List<DiscoverContentTag>,
    selectedKey: String?,
    showMenu: H0_2<Boolean>,
    onTagClick: (DiscoverContentTag) -> Unit,
    parentComposer: r_2,
    changed: Int
) {
    var dirty = changed
    val composer = parentComposer.o(1430169281)
    if ((changed and 6) == 0) {
        dirty = (if (composer.k(tags)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.S(selectedKey)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.S(showMenu)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer.k(onTagClick)) 2048 else 1024)
    }
    if (composer.z((dirty and 0x493) != 1170, dirty and 1)) {
        if (C_2.j()) {
            C_2.n(1430169281, dirty, -1, "com.cynolin.laifufm.ui.home.discover.DiscoverTagFilterRow (DiscoverTabScreen.kt:377)")
        }
        val listState = a0_2.c(0, 0, composer, 0, 3)
        val keyFlags = dirty and 0x70
        val scrollChanged = composer.k(tags) or (keyFlags == 32) or composer.S(listState)
        var scrollEffect = composer.f()
        if (scrollChanged || scrollEffect === r_2.a.a()) {
            val effect: suspend M_2.() -> Unit = {
                val index = tags.indexOfFirst { tag -> tag.key == selectedKey }
                // keep two tags visible before the selected one
                if (index >= 2) {
                    suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                        X_2.r(listState, index - 2, 0, continuation, 2, null)
                    }
                }
            }
            scrollEffect = effect
            composer.I(scrollEffect)
        }
        // Keyed on the tag list and the selected key, so the row scrolls again whenever either
        // changes.
        g0.g0_2.e(tags, selectedKey, scrollEffect as suspend M_2.() -> Unit, composer, dirty and 0x7e)
        val modifier = O0_2.n(g1_2.h(v0.m_2.c, 0.0f, 1, null), i_2.g(16f))
        val arrangement = F.c_2.a
        val alignment = v0.e_2.a
        val measurePolicy = a1_2.b(arrangement.g(), alignment.l(), composer, 0)
        val compositeKeyHash = g0.m_2.b(composer, 0).hashCode()
        val localMap = composer.E()
        val materialized = v0.k_2.e(composer, modifier)
        val nodeCompanion = g_2.f0
        val constructor = nodeCompanion.b()
        if (composer.s() == null) {
            g0.m_2.d()
        }
        composer.q()
        if (composer.l()) {
            composer.v(constructor)
        } else {
            composer.G()
        }
        val updater = l2_2.b(composer)
        l2_2.f(updater, measurePolicy, nodeCompanion.d())
        l2_2.f(updater, localMap, nodeCompanion.f())
        l2_2.c(updater, compositeKeyHash, nodeCompanion.c())
        l2_2.d(updater, nodeCompanion.a())
        l2_2.f(updater, materialized, nodeCompanion.e())
        val rowModifier = d1_2.b(e1_2.a, v0.m_2.c, 1.0f, false, 2, null)
        val itemSpacing = arrangement.o(i_2.g(12f))
        val listChanged = composer.k(tags) or (keyFlags == 32)
        val menuFlags = dirty and 0x380
        val contentChanged = ((dirty and 0x1c00) == 2048) or (listChanged or (menuFlags == 256))
        var content = composer.f()
        if (contentChanged || content === r_2.a.a()) {
            content = { scope: H.O_2 ->
                tagRowContent(tags, selectedKey, showMenu, onTagClick, scope)
            }
            composer.I(content)
        }
        d_2.e(rowModifier, listState, null, false, itemSpacing, null, null, false, null, content as (H.O_2) -> Unit, composer, 24576, 492)
        val arrowIcon = c1.d_2.c(g5.k_2.U, composer, 0)
        val theme = Z_2.a
        val arrowTint = theme.b(composer, 6)
        val arrowModifier = z.j_2.d(z0.f_2.a(g1_2.n(O0_2.r(v0.m_2.c, i_2.g(30f), 0.0f, 0.0f, 0.0f, 14, null), i_2.g(28f)), M.g_2.f()), theme.d(composer, 6), null, 2, null)
        val menuChanged = menuFlags == 256
        var openMenu = composer.f()
        if (menuChanged || openMenu === r_2.a.a()) {
            openMenu = {
                showTagMenu(showMenu)
            }
            composer.I(openMenu)
        }
        p0_2.d(arrowIcon, null, O0_2.n(F_2.p(arrowModifier, false, null, null, null, openMenu as () -> Unit, 15, null), i_2.g(6f)), arrowTint, composer, H0.d_2.g or 0x30, 0)
        // The popup is composed only while showMenu is true. Both the arrow and the popup's close
        // callback write the same state.
        if (showMenu.value) {
            composer.T(1822604164)
            val popupAlignment = alignment.o()
            var closeMenu = composer.f()
            if (menuChanged || closeMenu === r_2.a.a()) {
                closeMenu = {
                    hideTagMenu(showMenu)
                }
                composer.I(closeMenu)
            }
            x1.c_2.c(
                popupAlignment,
                0L,
                closeMenu as () -> Unit,
                w_2(true, false, false, false, 14, null),
                o0.m_2.d(-1210316155, true, { contentComposer: r_2, flags: Int ->
                    tagFilterContent(showMenu, tags, selectedKey, onTagClick, contentComposer, flags)
                }, composer, 54),
                composer,
                27654,
                2
            )
        } else {
            composer.T(1806934501)
        }
        composer.H()
        composer.Q()
        if (C_2.j()) {
            C_2.m()
        }
    } else {
        composer.x()
    }
    composer.u()?.a { restartComposer, flags ->
        updateTagFilterRow(tags, selectedKey, showMenu, onTagClick, changed, restartComposer, flags)
    }
}

fun tagRowContent(
    tags: List<DiscoverContentTag>,
    selectedKey: String?,
    showMenu: H0_2<Boolean>,
    onTagClick: (DiscoverContentTag) -> Unit,
    scope: H.O_2
) {
    val keyOf = { tag: DiscoverContentTag -> tagKeyOf(tag) }
    val contentTypeOf = { _: DiscoverContentTag -> null }
    scope.a(
        tags.size,
        { index: Int -> keyOf(tags[index]) },
        { index: Int -> contentTypeOf(tags[index]) },
        o0.m_2.b(802480018, true, { _: Any?, index: Int, itemComposer: r_2, _: Int ->
            val tag = tags[index]
            tagChip(tag, tag.key == selectedKey, { onTagClicked(showMenu, onTagClick, tag) }, itemComposer, 0)
        })
    )
}

fun tagKeyOf(
    tag: DiscoverContentTag
): Any {
    return tag.key
}

fun showTagMenu(
    showMenu: H0_2<Boolean>
) {
    showMenu.value = true
}

fun hideTagMenu(
    showMenu: H0_2<Boolean>
) {
    showMenu.value = false
}

fun tagFilterContent(
    showMenu: H0_2<Boolean>,
    tags: List<DiscoverContentTag>,
    selectedKey: String?,
    onTagClick: (DiscoverContentTag) -> Unit,
    composer: r_2,
    changed: Int
) {
    if (composer.z((changed and 3) != 2, changed and 1)) {
        if (C_2.j()) {
            C_2.n(-1210316155, changed, -1, "com.cynolin.laifufm.ui.home.discover.DiscoverTagFilterRow.<anonymous>.<anonymous> (DiscoverTabScreen.kt:428)")
        }
        val shapeModifier = z0.f_2.a(v0.m_2.c, M.g_2.d(i_2.g(0f), i_2.g(0f), i_2.g(20f), i_2.g(20f)))
        val theme = Z_2.a
        val panelModifier = z.j_2.d(shapeModifier, theme.f(composer, 6), null, 2, null)
        val arrangement = F.c_2.a
        val alignment = v0.e_2.a
        val columnPolicy = F.u_2.a(arrangement.h(), alignment.k(), composer, 0)
        val columnKeyHash = g0.m_2.b(composer, 0).hashCode()
        val columnLocalMap = composer.E()
        val columnMaterialized = v0.k_2.e(composer, panelModifier)
        val nodeCompanion = g_2.f0
        val columnConstructor = nodeCompanion.b()
        if (composer.s() == null) {
            g0.m_2.d()
        }
        composer.q()
        if (composer.l()) {
            composer.v(columnConstructor)
        } else {
            composer.G()
        }
        val columnUpdater = l2_2.b(composer)
        l2_2.f(columnUpdater, columnPolicy, nodeCompanion.d())
        l2_2.f(columnUpdater, columnLocalMap, nodeCompanion.f())
        l2_2.c(columnUpdater, columnKeyHash, nodeCompanion.c())
        l2_2.d(columnUpdater, nodeCompanion.a())
        l2_2.f(columnUpdater, columnMaterialized, nodeCompanion.e())
        val headerModifier = O0_2.p(g1_2.h(v0.m_2.c, 0.0f, 1, null), i_2.g(16f), 0.0f, 2, null)
        val rowPolicy = a1_2.b(arrangement.e(), alignment.i(), composer, 54)
        val rowKeyHash = g0.m_2.b(composer, 0).hashCode()
        val rowLocalMap = composer.E()
        val rowMaterialized = v0.k_2.e(composer, headerModifier)
        val rowConstructor = nodeCompanion.b()
        if (composer.s() == null) {
            g0.m_2.d()
        }
        composer.q()
        if (composer.l()) {
            composer.v(rowConstructor)
        } else {
            composer.G()
        }
        val rowUpdater = l2_2.b(composer)
        l2_2.f(rowUpdater, rowPolicy, nodeCompanion.d())
        l2_2.f(rowUpdater, rowLocalMap, nodeCompanion.f())
        l2_2.c(rowUpdater, rowKeyHash, nodeCompanion.c())
        l2_2.d(rowUpdater, nodeCompanion.a())
        l2_2.f(rowUpdater, rowMaterialized, nodeCompanion.e())
        val hintStyle = B5.a0_2.a.a(composer, 6)
        q3_2.j("点击选择你想听的分类", null, 0L, null, 0L, null, l1.r_2.b.e(), null, 0L, null, null, 0L, 0, false, 0, 0, null, hintStyle, composer, 1572870, 0, 131006)
        val arrowIcon = c1.d_2.c(g5.k_2.U, composer, 0)
        val arrowTint = theme.b(composer, 6)
        val arrowModifier = z.j_2.d(z0.f_2.a(g1_2.n(O0_2.r(v0.m_2.c, i_2.g(30f), 0.0f, 0.0f, 0.0f, 14, null), i_2.g(28f)), M.g_2.f()), theme.d(composer, 6), null, 2, null)
        val closeChanged = composer.S(showMenu)
        var closeMenu = composer.f()
        if (closeChanged || closeMenu === r_2.a.a()) {
            closeMenu = {
                collapseTagMenu(showMenu)
            }
            composer.I(closeMenu)
        }
        val clickableArrow = O0_2.n(F_2.p(arrowModifier, false, null, null, null, closeMenu as () -> Unit, 15, null), i_2.g(6f))
        var rotate = composer.f()
        if (rotate === r_2.a.a()) {
            rotate = { layer: M0_2 ->
                rotateArrow(layer)
            }
            composer.I(rotate)
        }
        // The arrow in the open menu is rotated 180 degrees relative to the one in the row.
        p0_2.d(arrowIcon, null, L0_2.c(clickableArrow, rotate as (M0_2) -> Unit), arrowTint, composer, H0.d_2.g or 0x30, 0)
        composer.Q()
        val itemSpacing = arrangement.o(i_2.g(14f))
        val lineSpacing = arrangement.o(i_2.g(20f))
        F.O_2.g(
            O0_2.n(g1_2.h(v0.m_2.c, 0.0f, 1, null), i_2.g(16f)),
            itemSpacing,
            lineSpacing,
            null,
            0,
            0,
            o0.m_2.d(-419637344, true, { flowScope: b0_2, flowComposer: r_2, flags: Int ->
                tagFlowRow(tags, selectedKey, showMenu, onTagClick, flowScope, flowComposer, flags)
            }, composer, 54),
            composer,
            1573302,
            56
        )
        composer.Q()
        if (C_2.j()) {
            C_2.m()
        }
    } else {
        composer.x()
    }
}

fun rotateArrow(
    layer: M0_2
) {
    layer.j(180.0f)
}

fun collapseTagMenu(
    showMenu: H0_2<Boolean>
) {
    showMenu.value = false
}

fun tagFlowRow(
    tags: List<DiscoverContentTag>,
    selectedKey: String?,
    showMenu: H0_2<Boolean>,
    onTagClick: (DiscoverContentTag) -> Unit,
    scope: b0_2,
    composer: r_2,
    changed: Int
) {
    if (composer.z((changed and 0x11) != 16, changed and 1)) {
        if (C_2.j()) {
            C_2.n(-419637344, changed, -1, "com.cynolin.laifufm.ui.home.discover.DiscoverTagFilterRow.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DiscoverTabScreen.kt:466)")
        }
        for (tag in tags) {
            val selected = tag.key == selectedKey
            val clickChanged = composer.S(showMenu) or composer.S(onTagClick) or composer.S(tag)
            var onClick = composer.f()
            if (clickChanged || onClick === r_2.a.a()) {
                onClick = {
                    onTagClicked(showMenu, onTagClick, tag)
                }
                composer.I(onClick)
            }
            tagChip(tag, selected, onClick as () -> Unit, composer, 0)
        }
        if (C_2.j()) {
            C_2.m()
        }
    } else {
        composer.x()
    }
}

fun onTagClicked(
    showMenu: H0_2<Boolean>,
    onTagClick: (DiscoverContentTag) -> Unit,
    tag: DiscoverContentTag
) {
    // The menu is closed before the callback runs, so a tag chosen from the menu also dismisses
    // it.
    showMenu.value = false
    onTagClick(tag)
}

fun updateTagFilterRow(
    tags: List<DiscoverContentTag>,
    selectedKey: String?,
    showMenu: H0_2<Boolean>,
    onTagClick: (DiscoverContentTag) -> Unit,
    changed: Int,
    composer: r_2,
    flags: Int
) {
    tagFilterRow(tags, selectedKey, showMenu, onTagClick, composer, l1_2.a(changed or 1))
}

fun asBoolean(
    nearLastPage: g2_2<Boolean>
): Boolean {
    return nearLastPage.value
}

fun setMainResp(
    mainRespState: H0_2<DiscoverMainResp?>,
    resp: DiscoverMainResp
) {
    mainRespState.value = resp
}

fun findDefaultTagKey(
    tags: List<DiscoverContentTag>
): String? {
    // This prefers a tag keyed "all", then the first tag, and returns null for an empty list. For
    // example, [news, all] gives "all" and [news, music] gives "news".
    return tags.firstOrNull { tag ->
        tag.key == "all"
    }?.key ?: tags.firstOrNull()?.key
}

fun programTabContent(
    tabKey: String,
    tabState: DiscoverTabState,
    onTagClick: (DiscoverContentTag) -> Unit,
    onLoadMore: () -> Unit,
    onProgramClick: (HomeRecommend) -> Unit,
    parentComposer: r_2,
    changed: Int
) {
    var dirty = changed
    val composer = parentComposer.o(-404833707)
    if ((changed and 6) == 0) {
        dirty = (if (composer.S(tabKey)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.k(tabState)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.k(onTagClick)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer.k(onLoadMore)) 2048 else 1024)
    }
    if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composer.k(onProgramClick)) 16384 else 8192)
    }
    // 0x2493 is 9363 and 9362 is 0x2492, the same pattern as 0x93 and 146 extended to five
    // parameters.
    if (composer.z((dirty and 0x2493) != 9362, dirty and 1)) {
        if (C_2.j()) {
            C_2.n(-404833707, dirty, -1, "com.cynolin.laifufm.ui.home.discover.DiscoverProgramTabContent (DiscoverTabScreen.kt:264)")
        }
        composer.p(1796842825, tabKey)
        val listState = a0_2.c(0, 0, composer, 0, 3)
        val cursor = tabState.cursor
        val loading = tabState.isLoading
        val loadingMore = tabState.isLoadingMore
        // isNearLastPage reads the tabState captured when the derived value is created, so it is
        // recreated whenever the list state, the cursor or either loading flag changes.
        val inputsChanged = composer.S(listState) or composer.S(cursor) or composer.c(loading)
        val nearEndChanged = composer.c(loadingMore) or inputsChanged
        var nearEndValue = composer.f()
        if (nearEndChanged || nearEndValue === r_2.a.a()) {
            nearEndValue = U1_2.e { isNearLastPage(listState, tabState) }
            composer.I(nearEndValue)
        }
        val nearLastPage = nearEndValue as g2_2<Boolean>
        val shouldLoadMore = asBoolean(nearLastPage)
        val loadMoreChanged = ((dirty and 0x1c00) == 2048) or composer.S(nearLastPage)
        var loadMoreEffect = composer.f()
        if (loadMoreChanged || loadMoreEffect === r_2.a.a()) {
            val effect: suspend M_2.() -> Unit = {
                if (asBoolean(nearLastPage)) {
                    onLoadMore()
                }
            }
            loadMoreEffect = effect
            composer.I(loadMoreEffect)
        }
        val keyFlags = dirty and 0xe
        // Keyed on tabKey and shouldLoadMore, so the load runs each time the flag turns true.
        // Repeats are dropped by loadTab's guards.
        g0.g0_2.e(tabKey, shouldLoadMore, loadMoreEffect as suspend M_2.() -> Unit, composer, keyFlags)
        val tagKey = tabState.selectedTagKey
        val scrollChanged = composer.S(listState)
        var scrollEffect = composer.f()
        if (scrollChanged || scrollEffect === r_2.a.a()) {
            // back to the top whenever the selected tag changes
            val effect: suspend M_2.() -> Unit = {
                suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                    X_2.R(listState, 0, 0, continuation, 2, null)
                }
            }
            scrollEffect = effect
            composer.I(scrollEffect)
        }
        // This also runs once when the tab content first appears, not only on later tag changes.
        g0.g0_2.d(tagKey, scrollEffect as suspend M_2.() -> Unit, composer, 0)
        // The full-screen spinner shows only before the first successful load. Reloads after a tag
        // change keep the current list on screen.
        if (tabState.isLoading && !tabState.isLoaded) {
            composer.T(-131606148)
            val boxModifier = g1_2.f(v0.m_2.c, 0.0f, 1, null)
            val measurePolicy = h_2.i(v0.e_2.a.e(), false)
            val compositeKeyHash = g0.m_2.b(composer, 0).hashCode()
            val localMap = composer.E()
            val materialized = v0.k_2.e(composer, boxModifier)
            val nodeCompanion = g_2.f0
            val constructor = nodeCompanion.b()
            if (composer.s() == null) {
                g0.m_2.d()
            }
            composer.q()
            if (composer.l()) {
                composer.v(constructor)
            } else {
                composer.G()
            }
            val updater = l2_2.b(composer)
            l2_2.f(updater, measurePolicy, nodeCompanion.d())
            l2_2.f(updater, localMap, nodeCompanion.f())
            l2_2.c(updater, compositeKeyHash, nodeCompanion.c())
            l2_2.d(updater, nodeCompanion.a())
            l2_2.f(updater, materialized, nodeCompanion.e())
            d0.U1_2.i(null, 0L, 0.0f, 0L, 0, 0.0f, composer, 0, 63)
            composer.Q()
            composer.H()
        } else {
            composer.T(-131346151)
            var showMenuValue = composer.f()
            if (showMenuValue === r_2.a.a()) {
                showMenuValue = U1_2.i(false, null, 2, null)
                composer.I(showMenuValue)
            }
            val showMenu = showMenuValue as H0_2<Boolean>
            // The filter row is shown only when the tab has tags.
            if (tabState.tags.isNotEmpty()) {
                composer.T(-131316980)
                // Shifting by 3 moves onTagClick's flag bits (0x380) into tagFilterRow's
                // fourth-parameter slot (0x1c00). For example, 0x100 becomes 0x800. The 0x180 is
                // passed unconditionally for showMenu.
                tagFilterRow(tabState.tags, tabState.selectedTagKey, showMenu, onTagClick, composer, ((dirty shl 3) and 0x1c00) or 0x180)
            } else {
                composer.T(-142752787)
            }
            composer.H()
            val fillModifier = g1_2.f(v0.m_2.c, 0.0f, 1, null)
            var dimOverlay = composer.f()
            if (dimOverlay === r_2.a.a()) {
                dimOverlay = { drawScope: E0.c_2 ->
                    drawDimOverlay(showMenu, drawScope)
                }
                composer.I(dimOverlay)
            }
            val listModifier = j_2.d(fillModifier, dimOverlay as (E0.c_2) -> Unit)
            val contentPadding = O0_2.e(i_2.g(16f))
            val arrangement = F.c_2.a.o(i_2.g(24f))
            val contentChanged = ((dirty and 0xe000) == 16384) or (composer.k(tabState) or (keyFlags == 4))
            var content = composer.f()
            if (contentChanged || content === r_2.a.a()) {
                content = { scope: H.O_2 ->
                    programList(tabState, tabKey, onProgramClick, scope)
                }
                composer.I(content)
            }
            d_2.c(listModifier, listState, contentPadding, false, arrangement, null, null, false, null, content as (H.O_2) -> Unit, composer, 24960, 488)
            composer.H()
        }
        composer.N()
        if (C_2.j()) {
            C_2.m()
        }
    } else {
        composer.x()
    }
    composer.u()?.a { restartComposer, flags ->
        updateProgramTabContent(tabKey, tabState, onTagClick, onLoadMore, onProgramClick, changed, restartComposer, flags)
    }
}

fun isNearLastPage(
    listState: X_2,
    tabState: DiscoverTabState
): Boolean {
    val lastVisible = listState.D().j().lastOrNull()
    // The value is -1 when no item is visible.
    val lastIndex = lastVisible?.index ?: -1
    var total = listState.D().e()
    val cursor = tabState.cursor
    // Paging needs a cursor, no load in progress and a non-empty list. The first page always comes
    // from loadTab, never from here.
    if (!cursor.isNullOrBlank() && !tabState.isLoading && !tabState.isLoadingMore && total > 0) {
        // This triggers when the last visible index reaches the last three items. With 20 items
        // the threshold is 17. With 2 items it is -1, so it fires even when nothing is visible
        // yet.
        total -= 3
        if (lastIndex >= total) {
            return true
        }
    }
    return false
}

fun drawDimOverlay(
    showMenu: H0_2<Boolean>,
    drawScope: E0.c_2
) {
    drawScope.W1()
    // The list is dimmed only while the tag menu is open.
    if (showMenu.value) {
        E0.f_2.y1(drawScope, v0_2.k(v0_2.b.a(), 0.7f, 0.0f, 0.0f, 0.0f, 14, null), 0L, 0L, 0.0f, null, null, 0, 126, null)
    }
}

fun programList(
    tabState: DiscoverTabState,
    tabKey: String,
    onProgramClick: (HomeRecommend) -> Unit,
    scope: H.O_2
) {
    val programs = tabState.programs
    val keyOf = { recommend: HomeRecommend -> programKey(tabKey, recommend) }
    val contentTypeOf = { recommend: HomeRecommend -> programItemType(recommend) }
    scope.a(
        programs.size,
        { index: Int -> keyOf(programs[index]) },
        { index: Int -> contentTypeOf(programs[index]) },
        o0.m_2.b(802480018, true, { _: Any?, index: Int, itemComposer: r_2, _: Int ->
            val program = programs[index]
            discoverProgramItem(program, { onProgramClick(program) }, itemComposer, 0)
        })
    )
    // The empty placeholder appears only after a load succeeded with no programs, never during the
    // first load.
    if (tabState.isLoaded && tabState.programs.isEmpty()) {
        H.O_2.c(scope, tabKey + "_empty", null, DiscoverTabComposables.emptyItem, 2, null)
    }
    if (tabState.isLoadingMore) {
        H.O_2.c(scope, tabKey + "_loading_more", null, DiscoverTabComposables.loadingMoreItem, 2, null)
    }
}

fun programKey(
    tabKey: String,
    recommend: HomeRecommend
): Any {
    // The tab key prefix keeps keys distinct across tabs. For example, tab "music" and programId
    // 123 give "music_123". Within one tab, uniqueness rests on programId.
    return tabKey + "_" + recommend.programId
}

fun programItemType(
    recommend: HomeRecommend
): Any {
    return "program"
}

fun updateProgramTabContent(
    tabKey: String,
    tabState: DiscoverTabState,
    onTagClick: (DiscoverContentTag) -> Unit,
    onLoadMore: () -> Unit,
    onProgramClick: (HomeRecommend) -> Unit,
    changed: Int,
    composer: r_2,
    flags: Int
) {
    programTabContent(tabKey, tabState, onTagClick, onLoadMore, onProgramClick, composer, l1_2.a(changed or 1))
}

fun updateDiscoverScreen(
    changed: Int,
    composer: r_2,
    flags: Int
) {
    discoverScreen(composer, l1_2.a(changed or 1))
}

fun updateDiscoverScreenAlt(
    changed: Int,
    composer: r_2,
    flags: Int
) {
    discoverScreen(composer, l1_2.a(changed or 1))
}
