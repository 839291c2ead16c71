package com.cynolin.laifufm

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.album.AlbumFrag
import app.home.SearchFrag
import com.cynolin.laifufm.R
import com.cynolin.laifufm.stub.UserRec
import com.cynolin.laifufm.stub.makeProgram
import com.cynolin.laifufm.ui.SplashAct
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Drives the app as a user would: screens, taps, and what they show (views and Compose alike). */
internal object Ui {
    /**
     * Read through a getter on each access, so it always follows whatever StubbedApp.server
     * currently holds; other threads serve requests from it, hence the synchronized blocks below.
     */
    val state get() = StubbedApp.server.state

    /** A new user the stand-in knows, logged in on this device with the guide finished. */
    fun newUser(): UserRec {
        val s = state
        val u = synchronized(s) {
            // The phone is "139" followed by the user count plus 10,000,000, so with 3 users it is
            // 13910000003. The token key is "t" plus the id, and doing this under the state lock
            // keeps the id, users map and tokens map in step.
            UserRec(s.newId(), "139" + (s.users.size + 10_000_000)).also {
                it.guideFinished = true
                s.users[it.id] = it
                s.tokens["t${it.id}"] = it.id
            }
        }
        // Copies the same id and token into the local profile so the app starts logged in with the
        // guide done; this token must equal the key registered in tokens above.
        UserProfile.updateUser { it.info = UserProfile.UserInfo(userId = u.id, token = "t${u.id}", guideFinished = true) }
        return u
    }

    /** Starts the app from SplashAct and follows it to the screen it opens. */
    fun start(intent: android.content.Intent? = null): Activity {
        // Drops activities kept from an earlier start so this launch begins from nothing.
        BaseActivity.activityStack.clear()
        // Frames run only as the clock moves, so an endless animation can't keep the looper busy.
        ShadowChoreographer.setPaused(true)
        // Refilled on each start, so it lists only this launch's activities; SplashAct itself is
        // never added.
        opened.clear()
        var act: Activity = Robolectric.buildActivity(SplashAct::class.java, intent).setup().get()
        frames()
        // Breadth-first walk: each built activity is queued and then drained of every intent it
        // started, so a chain such as splash, then home, then another screen is followed to its
        // end.
        val queue = ArrayDeque(listOf(act))
        while (queue.isNotEmpty()) {
            val from = queue.removeFirst()
            while (true) {
                val next = shadowOf(from).nextStartedActivity ?: break
                // The started intent must name a component; an implicit intent fails on the !!
                // here.
                val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                act = Robolectric.buildActivity(cls, next).setup().get()
                queue.add(act)
                opened.add(act)
                frames()
            }
        }
        // The last activity built, or SplashAct when it started nothing.
        return act
    }

    /** A laifu:// link opened from outside (browser or WeChat), as SplashAct receives it. */
    fun link(query: String) = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("laifu://app?$query"))

    /** Texts of the latest toast (the app's toasts carry their own view). */
    fun toast(): String {
        // With no toast yet, the result is an empty string.
        val t = org.robolectric.shadows.ShadowToast.getLatestToast() ?: return ""
        fun all(v: View): List<String> = listOfNotNull((v as? TextView)?.text?.toString()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        // Joins the toast's plain text, if any, with every TextView text found depth-first in its
        // custom view, separated by spaces.
        return (listOfNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()) + (t.view?.let { all(it) } ?: emptyList())).joinToString(" ")
    }

    /** Every activity the last start opened, in order. */
    val opened = mutableListOf<Activity>()

    /**
     * Throws if this start opened no HomeAct; if several were opened, the latest is used.
     */
    fun home(): HomeAct = start().let { opened.filterIsInstance<HomeAct>().last() }

    /**
     * Each frame moves the main looper's clock 16 ms and runs what falls due, so the default 20
     * frames move time by 320 ms.
     */
    fun frames(n: Int = 20) = repeat(n) {
        // State written off the main thread reaches Compose through the apply notifications that
        // Compose's global snapshot manager sends on a device; here the frames send them.
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /**
     * Lets frames pass until [cond] holds (the stand-in answers on other threads). With [realTime] the looper's clock
     * follows real time, in which the app's other threads (list diffs, IO timers) run.
     */
    fun until(what: String, timeoutMs: Long = 15_000, realTime: Boolean = false, cond: () -> Boolean) {
        // The timeout is wall-clock time, not looper time.
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        // A condition that throws counts as not yet met, so it may read views or state that do not
        // exist yet.
        while (!runCatching(cond).getOrDefault(false)) {
            // On timeout, the error lists the screen texts, the latest toast and the last six
            // server log entries, to show where the flow stopped.
            if (System.currentTimeMillis() > end) throw AssertionError("not shown: $what; screen: ${texts()}; toast: ${toast()}; stand-in: ${state.log.takeLast(6)}")
            if (realTime) {
                Thread.sleep(16)
                val now = System.currentTimeMillis()
                androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
                // Moves the looper by exactly the real time since the last pass, e.g. 18 ms when
                // the 16 ms sleep overran by 2, so looper timers keep pace with background
                // threads.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
                last = now
            } else {
                // Otherwise each pass moves looper time 48 ms while only about 5 ms of real time
                // passes.
                frames(3)
                Thread.sleep(5)
            }
        }
    }

    fun roots(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        // Reads the private list of window roots from WindowManagerGlobal by reflection; toList
        // copies it, so windows opened or closed later do not change the returned list.
        val f = g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (f.get(g) as List<View>).toList()
    }

    /**
     * A view that is not shown prunes its whole subtree, so hidden screens never match texts or
     * taps.
     */
    private fun views(v: View): List<View> =
        if (!v.isShown) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun allViews(): List<View> = roots().flatMap { views(it) }

    /** The Compose nodes of every window, each root laid out first as a device does before it draws (a lazy list composes its rows then). */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> = allViews().filterIsInstance<ViewRootForTest>()
        .flatMap { it.measureAndLayoutForTest(); flat(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun flat(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { flat(it) }

    private fun nodeText(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

    /**
     * View texts come first, then Compose texts; blank entries are dropped from both.
     */
    fun texts(): List<String> = allViews().mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() } +
        nodes().map { nodeText(it) }.filter { it.isNotBlank() }

    /**
     * Substring match, so a short text also matches any longer text that contains it.
     */
    fun shows(text: String) = texts().any { it.contains(text) }

    private fun click(n: SemanticsNode) = n.config[SemanticsActions.OnClick].action!!.invoke()
    private fun clickable(n: SemanticsNode) = n.config.getOrNull(SemanticsActions.OnClick) != null

    /** Taps what belongs to the Compose text [text]: itself, a tappable ancestor, or a tappable sibling (a cover). */
    fun tapNear(text: String) {
        // Only an exact text match counts. The walk then tries the node, then its first clickable
        // child, then repeats on each ancestor in turn.
        var c: SemanticsNode? = nodes().firstOrNull { nodeText(it) == text } ?: throw AssertionError("no $text; screen: ${texts()}")
        while (c != null) {
            if (clickable(c)) return click(c).let { frames() }
            c.children.firstOrNull { clickable(it) }?.let { click(it); frames(); return }
            c = c.parent
        }
        throw AssertionError("nothing to tap near $text")
    }

    /** Taps the tappable node [offset] places after (or before) the tappable part holding [text]. */
    fun tapSibling(text: String, offset: Int) {
        var c = nodes().first { nodeText(it) == text }
        // Climbs to the nearest clickable ancestor; the offset is applied among that ancestor's
        // siblings, and an offset past either end throws.
        while (!clickable(c)) c = c.parent!!
        val siblings = c.parent!!.children
        click(siblings[siblings.indexOfFirst { it.id == c.id } + offset])
        frames()
    }

    /** Taps the [index]th thing showing [text] (a view or a Compose node; else its description). */
    fun tap(text: String, index: Int = 0, idle: Boolean = true) {
        // If some shown text equals text exactly, only exact matches count; otherwise substrings
        // do. For example, tap("更多") skips a longer label containing 更多 whenever a bare 更多 is on
        // screen.
        val exact = texts().any { it == text }
        fun has(t: String?) = t != null && (if (exact) t == text else t.contains(text))
        // Views match by text or by an exactly equal content description. The click goes to the
        // nearest ancestor with a click listener, or to the view itself when none has one.
        val hits = allViews().filter { has((it as? TextView)?.text?.toString()) || it.contentDescription?.toString() == text }
            .map { v -> { var c: View? = v; while (c != null && !c.hasOnClickListeners()) c = c.parent as? View; (c ?: v).performClick(); Unit } } +
            nodes().filter { has(nodeText(it)) || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true }
                .map { n -> { var c: SemanticsNode? = n; while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
                    // Compose nodes match by text or by a content description containing text, and
                    // the click goes to the nearest node with OnClick; a match with none throws on
                    // c!!.
                    c!!.config[SemanticsActions.OnClick].action!!.invoke(); Unit } }
        // hits holds every view action first, then every Compose action, and index counts across
        // that combined list.
        if (hits.size <= index) throw AssertionError("nothing to tap: $text; screen: ${texts()}")
        hits[index]()
        if (idle) frames()
    }

    /**
     * Depth-first, each fragment followed by its child fragments; top() takes the last match in
     * this order.
     */
    fun frags(fm: androidx.fragment.app.FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + frags(it.childFragmentManager) }

    /**
     * Returns null when no fragment of type T is attached.
     */
    inline fun <reified T : Fragment> FragmentActivity.top(): T? = frags(supportFragmentManager).filterIsInstance<T>().lastOrNull()
}

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w393dp-h852dp", instrumentedPackages = ["com.tencent.mm.opensdk"])
class SearchAlbumJobsTest {
    @Before
    fun fresh() {
        // Search history lives in LocalData, which outlasts a single test, so it is cleared before
        // each one.
        LocalData.clearSearchHistory()
    }

    private lateinit var home: HomeAct
    private lateinit var page: SearchFrag

    /** A new user on HomeAct taps the search icon; the search page opens over the home feed. */
    private fun openSearch(): UserRec {
        val u = Ui.newUser()
        home = Ui.home()
        // Clicks the search icon of the latest HomeMainFragment; the page appears only after later
        // frames, so it is awaited before being stored.
        with(Ui) { home.top<com.cynolin.laifufm.ui.home.HomeMainFragment>() }!!.vb.ivSearch.performClick()
        Ui.until("search page") { with(Ui) { home.top<SearchFrag>() } != null }
        page = with(Ui) { home.top<SearchFrag>() }!!
        return u
    }

    // The home feed stays shown under the page (and shares its words), so these read the page only.
    private fun pageViews() = Ui.allViews().filter { v -> generateSequence(v) { it.parent as? View }.any { it === page.view } }

    /**
     * Unlike Ui.nodes, this does not measure and lay out the Compose roots before reading their
     * semantics.
     */
    private fun pageNodes(): List<SemanticsNode> = pageViews().filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

    private fun pageTexts() = pageViews().mapNotNull { (it as? TextView)?.text?.toString() } + pageNodes().map { it.text() }

    /**
     * Each text must equal a whole shown text, unlike Ui.shows, which accepts substrings.
     */
    private fun pageShows(vararg texts: String) = pageTexts().let { shown -> texts.all { it in shown } }

    /** Taps the Compose row holding the text [text] on the page. */
    private fun pageTap(text: String) {
        // Takes the first exactly matching node and climbs to its nearest clickable ancestor; with
        // none, n!! throws.
        var n: SemanticsNode? = pageNodes().first { it.text() == text }
        while (n!!.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n.config[SemanticsActions.OnClick].action!!.invoke()
        Ui.frames()
    }

    private fun search(term: String) {
        // Types into the first EditText on the page, then fires the keyboard's search action as
        // pressing search would.
        val field = pageViews().filterIsInstance<EditText>().first()
        field.setText(term)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Ui.frames()
    }

    @Test
    fun j54SearchPageShowsHistoryAndHotAlbums() {
        LocalData.addSearchTerm("咖啡")
        openSearch()
        // 咖啡 was added before the page opened, so it is expected under the history header next to
        // the hot album sections.
        Ui.until("history and hot albums") { pageShows("历史搜索", "咖啡", "热门专辑", "科技", "生活", "科技早知道", "城市漫步") }
    }

    @Test
    fun j55SearchShowsMatchesSubscribesAndOpensTheAlbum() {
        val u = openSearch()
        search("睡前")
        Ui.until("album and program rows") { pageShows("专辑", "睡前故事", "温柔的声音陪你入睡", "节目", "睡前故事：月亮") }
        // By the time the results show, the submitted term is the only one in history.
        assertEquals(listOf("睡前"), LocalData.searchHistoryFlow.value.terms)
        pageTap("订阅")
        // Both the server's subscription set and the page's label must change; the tap alone
        // proves neither.
        Ui.until("subscribed") { 103L in u.subscriptions && pageShows("已订阅") }
        pageTap("睡前故事")
        Ui.until("album page") { with(Ui) { home.top<AlbumFrag>() }?.isResumed == true }
    }

    @Test
    fun j55ASearchThatFailsEndsOnTheEmptyPage() {
        openSearch()
        // Kept so the finally block restores the base domain even if the search request never
        // arrives.
        val base = LocalData.saveHintFlow.value.devApiBaseDomain
        // A server that drops every connection, the app's base only until the search has reached it
        // (so no other request of the app fails and toasts into a later test)
        java.net.ServerSocket(0).use { dropping ->
            val searched = java.util.concurrent.atomic.AtomicBoolean()
            kotlin.concurrent.thread(isDaemon = true) {
                // Each connection has its first line, the HTTP request line, read and is then
                // closed unanswered; a line containing search sets the flag. When use closes the
                // listening socket, accept throws and runCatching ends the thread.
                runCatching { while (true) dropping.accept().use { if ("search" in it.getInputStream().bufferedReader().readLine().orEmpty()) searched.set(true) } }
            }
            // ServerSocket(0) let the system pick a free port, which is read back here.
            LocalData.updateSaveHint { devApiBaseDomain = "http://127.0.0.1:${dropping.localPort}" }
            try {
                search("睡前")
                Ui.until("the search request") { searched.get() }
            } finally {
                LocalData.updateSaveHint { devApiBaseDomain = base }
            }
            // Allows up to 30 s of real time for the failed request to end in the empty page.
            Ui.until("the empty page", 30_000) { pageShows("暂时还没有相关内容哦") }
        }
    }

    @Test
    fun j55CollectFromTheMenuCollectsOnce() {
        val u = openSearch()
        search("月亮")
        Ui.until("program row") { pageShows("睡前故事：月亮") }
        // Taps the first 更多 hit on screen, then 收藏 among what it opens.
        Ui.tap("更多")
        Ui.tap("收藏")
        Ui.until("collected") { u.collects.isNotEmpty() }
    }

    @Test
    fun j63AProgramSharedFromTheResultsSharesItsLink() {
        openSearch()
        search("月亮")
        Ui.until("program row") { pageShows("睡前故事：月亮") }
        Ui.tap("更多")
        Ui.tap("分享")
        Ui.until("sheet") { Ui.shows("复制链接") }
        Ui.tap("复制链接")
        val clip = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager::class.java)!!
        // The copied link must carry the id the server state gives this program, looked up by
        // name.
        val id = Ui.state.programs.values.first { it.name == "睡前故事：月亮" }.id
        Ui.until("copied") { clip.primaryClip?.getItemAt(0)?.text?.contains("/static/share/program/$id") == true }
    }

    @Test
    fun j56HistoryExpandsCollapsesAndClears() {
        (1..8).forEach { LocalData.addSearchTerm("词$it") }
        openSearch()
        // Of eight terms, the collapsed list shows six, 词8 down to 词3, and hides 词2 and 词1 until
        // 展开 is tapped.
        Ui.until("six terms") { pageShows("历史搜索", "展开", "词8", "词3") && !pageShows("词2") }
        Ui.tap("展开")
        Ui.until("all terms") { pageShows("收起", "词2", "词1") }
        Ui.tap("收起")
        Ui.until("six again") { pageShows("展开") && !pageShows("词2") }
        // The clear icon ends the header row.
        val header = pageViews().filterIsInstance<TextView>().first { it.text == "历史搜索" }.parent as ViewGroup
        // The header is the parent of the 历史搜索 label, and its last child is clicked.
        header.getChildAt(header.childCount - 1).performClick()
        Ui.until("clear dialog") { Ui.shows("清空") }
        Ui.tap("清空")
        Ui.until("cleared") { LocalData.searchHistoryFlow.value.terms.isEmpty() && !pageShows("历史搜索") && !pageShows("词8") }
    }

    @Test
    fun aQueryWithNoHitsShowsTheEmptyState() {
        openSearch()
        search("不存在的词")
        Ui.until("empty state") { pageShows("暂时还没有相关内容哦") }
    }

    @Test
    fun anEmptyQueryStartsNoSearch() {
        openSearch()
        val submit = pageViews().filterIsInstance<TextView>().first { it.text.toString() == "搜索" }
        // With nothing typed, the submit label is disabled and no term has reached history.
        assertFalse(submit.isEnabled)
        assertTrue(LocalData.searchHistoryFlow.value.terms.isEmpty())
    }

    @Test
    fun moreLoadsTheFullProgramList() {
        openSearch()
        search("本期")
        Ui.until("results") { pageShows("节目", "更多") }
        // Uses the page as the ViewModelProvider owner, so it gets the same stored instance the
        // fragment uses.
        val vm = androidx.lifecycle.ViewModelProvider(page)[app.home.SearchViewModel::class.java]
        pageTap("更多")
        // Expected size: every program in the server state whose shownotes contain 本期.
        val all = Ui.state.programs.values.count { it.shownotes.contains("本期") }
        Ui.until("all programs") { vm.programsLoadedFlow.value && vm.programsFlow.value.size == all }
    }

    // ----- album page, share, deep links -----

    private fun openAlbum(id: Long): Activity {
        Ui.start(Ui.link("type=album&albumId=$id"))
        // single() fails unless this link opened exactly one ShareLandingAct.
        val act = Ui.opened.filterIsInstance<com.cynolin.laifufm.ui.web.ShareLandingAct>().single()
        Ui.until("album page") { with(Ui) { act.top<AlbumFrag>() } != null }
        return act
    }

    /** Taps the ⋮ of the album row showing [title]. */
    private fun rowMenu(title: String) {
        Ui.until("row $title") { Ui.shows(title) }
        // Takes the first TextView whose text equals title, then climbs ancestors until one
        // contains a moreButton; reaching the root without one fails on the cast.
        val row = Ui.allViews().filterIsInstance<TextView>().first { it.text == title }
        var card: View = row
        while (card.findViewById<View>(R.id.moreButton) == null) card = card.parent as View
        card.findViewById<View>(R.id.moreButton)!!.performClick()
        Ui.frames()
    }

    @Test
    fun j59SubscribeAndUnsubscribeOnTheAlbumPage() {
        val u = Ui.newUser()
        openAlbum(102)
        Ui.until("pill") { Ui.shows("订阅") }
        Ui.tap("订阅")
        Ui.until("subscribed") { 102L in u.subscriptions && Ui.shows("已订阅") }
        Ui.tap("已订阅")
        Ui.until("unsubscribed") { 102L !in u.subscriptions }
    }

    @Test
    fun j58OwnAlbumHasTabsAndAProgramTurnsPublic() {
        val u = Ui.newUser()
        // Created under the state lock, as newUser does, because other threads read the same maps.
        val p = with(Ui.state) { synchronized(this) { makeProgram(u, "我的第一期", null) } }
        openAlbum(p.albumId)
        Ui.until("own album") { Ui.shows("公开") && Ui.shows("私密") && Ui.shows("编辑专辑") }
        // The row is sought on the 私密 tab before its menu is opened.
        Ui.tap("私密")
        rowMenu("我的第一期")
        Ui.tap("设为公开")
        Ui.until("public") { p.isPublic }
    }

    @Test
    fun j61DeleteOwnProgram() {
        val u = Ui.newUser()
        val p = with(Ui.state) { synchronized(this) { makeProgram(u, "要删的一期", null) } }
        openAlbum(p.albumId)
        Ui.tap("私密")
        rowMenu("要删的一期")
        Ui.tap("删除")
        Ui.tap("确认删除")
        Ui.until("deleted") { p.deleted }
    }

    @Test
    fun j62ReportAProgram() {
        val u = Ui.newUser()
        val act = openAlbum(103) as FragmentActivity
        rowMenu("睡前故事：森林")
        Ui.tap("举报")
        // Waits for both a ReportView fragment and at least one CheckBox; the first CheckBox is
        // then checked as the reason.
        Ui.until("reasons") { with(Ui) { act.top<app.album.ReportView>() } != null && Ui.allViews().any { it is android.widget.CheckBox } }
        Ui.allViews().filterIsInstance<android.widget.CheckBox>().first().performClick()
        Ui.tap("提交")
        // Looks up the program's id by name on each poll and expects a report whose first element
        // is that id.
        Ui.until("reported") { u.reports.any { it.first == Ui.state.programs.values.first { p -> p.name == "睡前故事：森林" }.id } }
    }

    @Test
    fun j63CopyLinkCopiesTheSharedUrl() {
        Ui.newUser()
        openAlbum(104)
        rowMenu("Travel talk")
        Ui.tap("分享")
        Ui.until("sheet") { Ui.shows("复制链接") }
        Ui.tap("复制链接")
        val clip = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager::class.java)!!
        Ui.until("copied") { clip.primaryClip?.getItemAt(0)?.text?.contains("/static/share/program/") == true }
    }

    @Test
    fun j107ARouteThatNeedsLoginIsDroppedForAGuest() {
        UserProfile.updateUser { it.info = UserProfile.UserInfo() }
        com.cynolin.laifufm.ui.web.DeepLinkRouter.receiveFlow.value = null
        val act = Ui.start(Ui.link("type=receiveHost&shareUuid=abc&auth=required"))
        assertFalse(act is com.cynolin.laifufm.ui.web.ShareLandingAct)
        assertEquals(null, com.cynolin.laifufm.ui.web.DeepLinkRouter.receiveFlow.value)
    }

    @Test
    fun j68DebugPageRollsTheCounts() {
        val act = Robolectric.buildActivity(com.cynolin.laifufm.ui.album.AlbumStatsDebugAct::class.java).setup().get()
        val fields = Ui.allViews().filterIsInstance<EditText>()
        // One field gets a number with a thousands separator and the other gets text that is not a
        // number; the assertions below expect the notice for the invalid one and final counts of
        // 105 and 80.
        fields[0].setText("1,000")
        fields[1].setText("abc")
        Ui.tap("强制两项都滚动")
        assertTrue(Ui.shows("当前播放 不是有效非负整数，已用 105"))
        val rolls = Ui.allViews().filterIsInstance<app.album.RollingTextView>()
        // 300 frames move the paused looper 4.8 s, so the rolling animations finish before their
        // texts are read.
        Ui.frames(300)
        assertEquals(listOf("105", "80"), rolls.map { it.text.toString().trim() })
        act.finish()
    }

    @Test
    fun j112WeChatMessageOpensItsLinkInTheApp() {
        val link = "laifu://app?type=album&albumId=101"
        val content = "weixin://sendreq?appid=wx"
        val req = com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX.Req().apply {
            message = com.tencent.mm.opensdk.modelmsg.WXMediaMessage().apply { messageExt = link }
        }
        // The intent as WeChat sends it to the app's wxapi.WXEntryActivity.
        val intent = android.content.Intent().putExtras(android.os.Bundle().also { req.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", com.tencent.mm.opensdk.constants.Build.SDK_INT)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, com.tencent.mm.opensdk.constants.Build.SDK_INT, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX)
        // Built from the intent above; the test then expects it to start a view of messageExt's
        // link, resolved to SplashAct, and to be finishing.
        val wx = Robolectric.buildActivity(com.cynolin.laifu.fm.wxapi.WXEntryActivity::class.java, intent).setup().get()
        val view = shadowOf(wx).nextStartedActivity
        assertEquals(link, view.dataString)
        // Resolution goes through the package manager, so the manifest's filter for laifu links
        // must point at SplashAct.
        val target = org.robolectric.RuntimeEnvironment.getApplication().packageManager.resolveActivity(view, 0)!!
        assertEquals(SplashAct::class.java.name, target.activityInfo.name)
        assertTrue(wx.isFinishing)
    }

    @Test
    fun j57AlbumPageShowsTheAlbumAndPlaysItInOrder() {
        Ui.newUser()
        openAlbum(101)
        Ui.until("album info") { Ui.shows("科技早知道") && Ui.shows("每天十分钟") && Ui.shows("科技早知道：人工智能") && Ui.shows("播放量") }
        Ui.tap("顺序播放")
        Ui.until("in order") { Ui.shows("取消") }
        Ui.tap("科技早知道：太空")
        Ui.until("show notes") { Ui.allViews().filterIsInstance<android.webkit.WebView>().any { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("本期聊聊「太空」") == true } }
    }

    @Test
    fun j25AProgramPickedInTheAlbumPlays() {
        Ui.newUser()
        openAlbum(101)
        Ui.until("rows") { Ui.allViews().any { it is com.cynolin.laifufm.ui.album.PlayCardInListView } }
        // The list row that holds the program's title, then that row's play card.
        val title = Ui.allViews().first { (it as? TextView)?.text == "科技早知道：太空" }
        // Climbs from the title to the ancestor whose parent is the RecyclerView, that is the list
        // item, so the click reaches this row's card and not another row's.
        val row = generateSequence<View>(title) { it.parent as? View }.first { it.parent is androidx.recyclerview.widget.RecyclerView }
        // Programs play faster than real time here, so each start is caught as the player reports it.
        val player = com.cynolin.laifufm.ui.voice.LfExoPlayerManager.getOrCreate()
        val played = mutableListOf<String?>()
        player.player.addListener(object : androidx.media3.common.Player.Listener {
            // Records the current item's program name each time playback starts, so short plays
            // are still caught.
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) played += player.currentItem?.recommend?.programName }
        })
        views(row).first { it is com.cynolin.laifufm.ui.album.PlayCardInListView }.performClick()
        // realTime lets the player's own threads run while the looper clock follows wall time.
        Ui.until("playing", realTime = true) { "科技早知道：太空" in played }
    }

    @Test
    fun j63ShareSheetGivesWeChatsAnswer() {
        Ui.newUser()
        openAlbum(101)
        rowMenu("科技早知道：芯片")
        Ui.tap("分享")
        Ui.until("sheet") { Ui.shows("微信好友") && Ui.shows("复制链接") }
        Ui.tap("微信好友")
        Ui.until("no WeChat") { Ui.toast().contains("未安装微信") }
    }

    @Test
    fun j60EditOwnAlbumName() {
        val u = Ui.newUser()
        val p = with(Ui.state) { synchronized(this) { makeProgram(u, "我的第二期", null) } }
        val act = openAlbum(p.albumId) as FragmentActivity
        Ui.until("edit") { Ui.shows("编辑专辑") }
        Ui.tap("编辑专辑")
        Ui.until("editor") { with(Ui) { act.top<app.home2.EditMyAlbumFrag>() } != null }
        Ui.allViews().filterIsInstance<EditText>().first().setText("新的专辑名")
        // Index 1 picks the second 保存 hit in tap's combined list.
        Ui.tap("保存", 1)
        Ui.until("saved") { Ui.state.albums[p.albumId]!!.name == "新的专辑名" }
    }

    @Test
    fun j64ShareImagePreviewIsSaved() {
        Ui.newUser()
        openAlbum(102)
        rowMenu("城市漫步：市集")
        Ui.tap("分享")
        Ui.until("sheet") { Ui.shows("分享图片") }
        Ui.tap("分享图片")
        Ui.until("preview") { Ui.shows("保存本地") }
        Ui.tap("保存本地")
        Ui.until("saved") { Ui.toast().contains("已保存到手机相册") }
    }
}
