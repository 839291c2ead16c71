/*
 * A three-tab screen in a horizontal pager: page 0 lists the user's albums, fetched once through
 * AlbumApi, and pages 1 and 2 each host a fragment. mySpaceScreen owns the shared state: the album
 * list, a snapshot map of counts the user has seen, and the selected page. Album rows compare
 * current play and subscribe counts with last-seen ones to decide on red dots, and a row click
 * writes the current counts into that map. Page changes reach AlbumPageCollector through
 * snapshotFlow, and fragment pages add their fragment through showFragment once their container
 * view is attached.
 */
package app.home2

import android.view.View
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import app.host.HostListFragment
import app.lifecycle.fragment.findActivity
import app.res.AppColors
import app.res.AppDrawables
import app.ui.LfTextStyle
import app.ui.Secondary
import coil3.compose.AsyncImage
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.util.AlbumInfo
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

object EmptyAction : Function0<Unit> {
    override fun invoke() {
        // ignore
    }
}

/**
 * Click handler for one album row. It records the counts the user has now seen, reports the click
 * and opens the album.
 */
class AlbumSelectAction(
    private val hasReportedMap: MutableMap<Long, Pair<Int, Int>>,
    private val album: AlbumInfo,
    private val playCount: Int,
    private val subscribeCount: Int
) : Function0<Unit> {
    override fun invoke() {
        // Storing the current counts as last seen makes the row's red dots disappear, because the
        // row reads this map as its last-seen source. Example: play 12 over last 10 shows a dot,
        // and after the click the last value becomes 12, so the dot is gone.
        hasReportedMap[album.albumId] = playCount.coerceAtLeast(0) to subscribeCount.coerceAtLeast(0)

        // Reports type 9, which lies outside the 1-3 range that reportIdForPage gives to tabs.
        ClickReporter.reportProfileClick(9)
        Navigator.navigate(BaseActivity.currentActivity(), AlbumLp(album.albumId, false, -1, true))
    }
}

class IndexedListMapper(
    private val itemAt: (Any) -> Any?,
    private val list: List<AlbumInfo>
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index is outside the bounds of list.
     */
    override fun invoke(index: Int): Any? {
        return itemAt(list[index])
    }
}

/**
 * Passed as contentType, so every album row has the same type (null). The LazyColumn can then
 * reuse any row's slot for any other row.
 */
object NullMapper : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}

class AlbumItemContent(
    private val items: List<AlbumInfo>,
    private val hasReportedMap: MutableMap<Long, Pair<Int, Int>>
) {
    /**
     * Floors both counts at 1 before any comparison, so a count of 0 or a negative count is
     * treated as 1. For example, play 0 against a last value of 0 compares 1 with 1 and shows no
     * dot.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val data = items[index]
        val playCount = data.playCount.coerceAtLeast(1)
        val subscribeCount = data.subscribeCount.coerceAtLeast(1)
        // Keyed on the album and its counts, so a changed album gets a fresh action. The map is
        // not a key, because the same map instance is passed on every composition.
        val action = remember(data, playCount, subscribeCount) {
            AlbumSelectAction(hasReportedMap, data, playCount, subscribeCount)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(136.dp)
                .combinedClickable(onLongClick = EmptyAction, onClick = action)
                .padding(horizontal = 16.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.height(136.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = data.albumName,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = LfTextStyle.T2,
                )
                Spacer(Modifier.height(8.dp))
                // Counts last seen by the user, taken from the map once the album was opened
                val reported = hasReportedMap[data.albumId]
                val lastPlayCount = (reported?.first ?: data.lastPlayCount).coerceAtLeast(1)
                val lastSubscribeCount = (reported?.second ?: data.lastSubscribeCount).coerceAtLeast(1)
                Row(modifier = Modifier.height(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.profile_play_amount, playCount),
                        style = LfTextStyle.C1.Secondary
                    )
                    showRedDot(playCount, lastPlayCount)
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(modifier = Modifier.height(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.album_subscribe_amount, subscribeCount),
                        style = LfTextStyle.C1.Secondary
                    )
                    showRedDot(subscribeCount, lastSubscribeCount)
                }
            }
            AsyncImage(
                model = data.albumCoverThumbnail,
                contentDescription = null,
                modifier = Modifier.size(96.dp).clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Reacts to a new pager page. An emission equal to the recorded page is dropped, which also covers
 * the first emission of page 0 because selectedPage starts at 0. Example: swiping to page 2
 * reports 3 and then records 2.
 */
class AlbumPageCollector(
    private val selectedPage: MutableIntState
) : FlowCollector<Int> {
    override suspend fun emit(page: Int) {
        if (page == selectedPage.intValue) {
            return
        }

        val reportId = reportIdForPage(page)
        if (reportId != null) {
            ClickReporter.reportProfileClick(reportId)
        }
        selectedPage.intValue = page
    }
}

class PageStateUpdater(
    private val pagerState: PagerState,
    private val index: Int
) : suspend (CoroutineScope) -> Unit {
    /**
     * Animates the pager, and the page change it causes is reported by AlbumPageCollector rather
     * than here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(index)
    }
}

/**
 * Makes a new fragment on each call. showFragment calls it only when no fragment with the page's
 * tag sits in the current container.
 */
object AlbumFactory : Function0<HostListFragment> {
    override fun invoke(): HostListFragment {
        return HostListFragment()
    }
}

object ListFactory : Function0<RecommendFragment> {
    override fun invoke(): RecommendFragment {
        return RecommendFragment()
    }
}

class AlbumLoader(
    private val albumInfoListState: MutableState<List<AlbumInfo>>
) : suspend (CoroutineScope) -> Result<Unit> {
    /**
     * Any failure ends up in the returned Result, and the list state then keeps its previous
     * value, which is the empty list on first load.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        return runCatching {
            val result = AlbumApi.fetchMyAlbums()
            albumInfoListState.value = result.list
        }
    }
}

/**
 * Deferred fragment setup for a page container. Adding a fragment by container id needs the
 * container to be in the activity's view hierarchy, which is only true once the view is attached.
 */
class ContainerAttachListener(
    private val fragmentManager: FragmentManager,
    private val containerId: Int,
    private val key: String,
    private val fragmentFactory: State<() -> Fragment>
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        // Posting runs the transaction after the attach dispatch returns, not inside the callback.
        // The cast assumes the listener is registered only on a FragmentContainerView.
        view.post {
            val container = view as FragmentContainerView
            showFragment(
                fragmentManager,
                container,
                containerId,
                key,
                fragmentFactory.value
            )
        }
    }

    /**
     * Detaching leaves the fragment in the manager. When a new container attaches later,
     * showFragment sees the fragment's view is not in that container and replaces the fragment.
     */
    override fun onViewDetachedFromWindow(v: View) {
        // ignore
    }
}

/** The "我的电台" page: my albums, my custom hosts and my collection, one pager tab each. */
object MySpaceScreen {
    /** Tab titles in page order; pages 1 and 2 are fragments shown in containers. */
    val tabs = listOf(R.string.title_my_album, R.string.custom_host, R.string.my_star)

    /** Drops fragments left detached in [fm] (from an earlier content), so the tabs add fresh ones. */
    fun removeDetachedFragments(fm: FragmentManager) {
        // Returns early when there is nothing to remove, so no empty transaction is committed. The
        // commit runs synchronously and is allowed after state saving.
        val detached = fm.fragments.filter { it.isDetached }
        if (detached.isEmpty()) return
        fm.beginTransaction().apply { detached.forEach { remove(it) } }.commitNowAllowingStateLoss()
    }
}

/** Click-log type of a tab of the page (profileClick): tabs report 1-3 in page order. */
fun reportIdForPage(page: Int): Int? = if (page in MySpaceScreen.tabs.indices) page + 1 else null

/** Shows the fragment [key] in [container]: a fragment already shown there is kept, any other is replaced. */
fun showFragment(fm: FragmentManager, container: FragmentContainerView, containerId: Int, key: String, factory: () -> Fragment) {
    val existing = fm.findFragmentByTag(key)
    // Keeps the existing fragment only if its view currently sits in this container. A fragment
    // whose view is in an old container, or that has no view, is removed and a fresh one from the
    // factory is added under the same tag.
    if (existing != null && existing.view?.parent === container) return
    // The synchronous commit makes the new tag visible to findFragmentByTag at once, so a second
    // call for the same container keeps the fragment instead of adding another.
    fm.beginTransaction().apply { if (existing != null) remove(existing) }
        .add(containerId, factory(), key).commitNowAllowingStateLoss()
}

/** A small red dot after a count that grew since the user last saw it. */
@Composable
fun showRedDot(current: Int, last: Int) {
    // The dot shows only when the count grew. Equal or smaller counts draw nothing, including the
    // 4dp gap.
    if (current <= last) return
    Spacer(Modifier.size(4.dp))
    Spacer(Modifier.size(6.dp).clip(CircleShape).background(Color.Red))
}

@Composable
fun mySpaceScreen() {
    val activity = LocalContext.current.findActivity()
    val albums = remember { mutableStateOf<List<AlbumInfo>>(emptyList()) }
    // Runs once each time the screen enters composition. The Result is not read here.
    LaunchedEffect(Unit) { AlbumLoader(albums)(this) }
    // Remembered, so last-seen counts from clicks survive recomposition but are lost when the
    // screen leaves composition.
    val reported = remember { mutableStateMapOf<Long, Pair<Int, Int>>() }
    val pagerState = rememberPagerState(pageCount = { MySpaceScreen.tabs.size })
    val selectedPage = remember { mutableIntStateOf(0) }
    LaunchedEffect(pagerState) { snapshotFlow { pagerState.currentPage }.collect(AlbumPageCollector(selectedPage)) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(colorResource(AppColors.pageBackground)).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painterResource(AppDrawables.back), null,
                Modifier.size(24.dp).clickable { activity?.onBackPressedDispatcher?.onBackPressed() },
                tint = Color.Unspecified
            )
            Spacer(Modifier.size(8.dp))
            Text(stringResource(R.string.my_radio), style = LfTextStyle.T3)
        }
        TabRow(selectedTabIndex = pagerState.currentPage, containerColor = Color.Transparent) {
            MySpaceScreen.tabs.forEachIndexed { index, title ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = { scope.launch { PageStateUpdater(pagerState, index)(this) } },
                    text = { Text(stringResource(title), style = LfTextStyle.B1) }
                )
            }
        }
        // Every page stays composed, so the fragment pages keep their views while the page lives.
        HorizontalPager(pagerState, Modifier.fillMaxSize(), beyondViewportPageCount = MySpaceScreen.tabs.size - 1) { page ->
            when (page) {
                0 -> {
                    // Reading the state here recomposes page 0 when AlbumLoader replaces the list.
                    val list = albums.value
                    val itemContent = AlbumItemContent(list, reported)
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Album ids must be unique within the list, because LazyColumn rejects
                        // duplicate keys.
                        items(list.size, key = { list[it].albumId }, contentType = NullMapper) {
                            itemContent(this, it)
                        }
                    }
                }
                // Each fragment page uses its own tag, so its container finds only its own
                // fragment.
                1 -> FragmentPage(activity, "my_space_hosts", AlbumFactory)
                else -> FragmentPage(activity, "my_space_star", ListFactory)
            }
        }
    }
}

/** A page holding the fragment [key] made by [factory], added once its container is attached. */
@Composable
private fun FragmentPage(activity: FragmentActivity?, key: String, factory: () -> Fragment) {
    // Without an activity there is no fragment manager, so the page stays empty.
    activity ?: return
    // Remembered so the container keeps one id across recompositions. Generated ids keep the two
    // fragment pages from colliding.
    val containerId = remember { View.generateViewId() }
    // The listener is built once, when the view is created, and reads the factory through this
    // state to get the latest value.
    val factoryState = rememberUpdatedState(factory)
    AndroidView({ context ->
        FragmentContainerView(context).apply {
            id = containerId
            // Registered in the view factory, so each created container gets exactly one listener.
            addOnAttachStateChangeListener(ContainerAttachListener(activity.supportFragmentManager, containerId, key, factoryState))
        }
    }, Modifier.fillMaxSize())
}
