/*
 * Renders search results with Jetpack Compose. SearchResultScreen collects the view model's flows
 * and hands them, with callbacks, to SearchResultContent, which puts a three-page pager under a
 * tab row. Page 0 mixes up to three albums and up to forty programs. Pages 1 and 2 each show one
 * kind, cut to three rows until the matching expanded flag turns true. The All page's More links
 * move the pager to the matching page and ask the caller for the full list. Rows come from
 * AlbumItem and ProgramItem, which highlight matches by keyword or by <em> markup, and each
 * program row hosts a native play card that follows the shared player's state.
 */
package app.home

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toolingGraphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.shownotes.ShownotesDialog
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.album.PlayCardInListView
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.AlbumObj
import com.cynolin.laifufm.util.HomeRecommend
import discover.LaterListenButton
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun SearchResultContent(
    searchQuery: String = "",
    albums: List<AlbumObj>? = emptyList(),
    programs: List<HomeRecommend>? = emptyList(),
    albumsExpanded: Boolean = false,
    programsExpanded: Boolean = false,
    programStarMap: Map<Long, Boolean> = emptyMap(),
    isLoading: Boolean = false,
    onExpandAlbums: () -> Unit = {},
    onExpandPrograms: () -> Unit = {},
    onSubscribeAlbum: (Int, Boolean) -> Unit = { _, _ -> },
    onAlbumClick: (Int) -> Unit = {},
    onProgramCoverClick: (HomeRecommend) -> Unit = {},
    onProgramPlay: (HomeRecommend) -> Unit = {},
    onProgramStar: (Long, Boolean) -> Unit = { _, _ -> },
    onProgramShare: (Long) -> Unit = {},
    onProgramReport: (Long) -> Unit = {},
) {
    // The tab titles (All, Albums, Programs) also set the pager's page count, so pages 0, 1 and 2
    // line up with the three when branches below.
    val tabs = listOf("全部", "专辑", "节目")
    val pagerState = rememberPagerState(pageCount = { tabs.size })
    // This scope runs the animated page scrolls started by tab clicks and by the All page's More
    // links, since animateScrollToPage is a suspend call and can't run inside onClick directly.
    val coroutineScope = rememberCoroutineScope()
    // Null lists count as empty here only to decide whether the tab row is shown; the nullable
    // lists themselves go to each page, which applies the same fallback.
    val albumList = albums ?: emptyList()
    val programList = programs ?: emptyList()
    // The tab row is only shown when there is something to switch between
    val hasResult = albumList.isNotEmpty() || programList.isNotEmpty()

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.background))) {
        if (hasResult) {
            // With no results the tab row and divider are left out, but the pager still exists and
            // each page draws its own empty or loading view. The indicator reads
            // pagerState.currentPage, so it follows swipes as well as tab clicks, and it is inset
            // 24.dp on each side of the tab.
            ScrollableTabRow(
                selectedTabIndex = pagerState.currentPage,
                containerColor = colorResource(R.color.background),
                edgePadding = 0.dp,
                indicator = { tabPositions ->
                    TabRowDefaults.SecondaryIndicator(
                        modifier = Modifier
                            .tabIndicatorOffset(tabPositions[pagerState.currentPage])
                            .padding(horizontal = 24.dp),
                        color = colorResource(R.color.text_primary),
                    )
                },
                divider = {},
                tabs = {
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = pagerState.currentPage == index,
                            onClick = {
                                coroutineScope.launch { pagerState.animateScrollToPage(index) }
                            },
                            text = {
                                Text(text = title, fontSize = 16.sp, fontWeight = FontWeight.Black)
                            },
                            selectedContentColor = colorResource(R.color.text_primary),
                            unselectedContentColor = colorResource(R.color.text_secondary),
                            interactionSource = remember { MutableInteractionSource() },
                        )
                    }
                },
            )
            HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.divider))
        }

        // The when below maps page 0 to the mixed list and pages 1 and 2 to the single-kind lists;
        // the else branch draws nothing.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            when (page) {
                // The All page wraps both expand callbacks. The pager first starts animating to
                // the single-kind page (1 for albums, 2 for programs), then the caller's callback
                // runs at once, without waiting for the scroll to finish.
                0 -> AllContent(
                    searchQuery = searchQuery,
                    albums = albums,
                    programs = programs,
                    programStarMap = programStarMap,
                    isLoading = isLoading,
                    onExpandAlbums = {
                        coroutineScope.launch { pagerState.animateScrollToPage(1) }
                        onExpandAlbums()
                    },
                    onExpandPrograms = {
                        coroutineScope.launch { pagerState.animateScrollToPage(2) }
                        onExpandPrograms()
                    },
                    onSubscribeAlbum = onSubscribeAlbum,
                    onAlbumClick = onAlbumClick,
                    onProgramCoverClick = onProgramCoverClick,
                    onProgramPlay = onProgramPlay,
                    onProgramStar = onProgramStar,
                    onProgramShare = onProgramShare,
                    onProgramReport = onProgramReport,
                )
                // Only the single-kind pages receive the expanded flags; the All page ignores them
                // and always applies its own fixed limits.
                1 -> AlbumContent(
                    searchQuery = searchQuery,
                    albums = albums,
                    isExpanded = albumsExpanded,
                    isLoading = isLoading,
                    onExpandAlbums = onExpandAlbums,
                    onSubscribeAlbum = onSubscribeAlbum,
                    onAlbumClick = onAlbumClick,
                )
                2 -> ProgramContent(
                    searchQuery = searchQuery,
                    programs = programs,
                    isExpanded = programsExpanded,
                    programStarMap = programStarMap,
                    isLoading = isLoading,
                    onExpandPrograms = onExpandPrograms,
                    onProgramCoverClick = onProgramCoverClick,
                    onProgramPlay = onProgramPlay,
                    onProgramStar = onProgramStar,
                    onProgramShare = onProgramShare,
                    onProgramReport = onProgramReport,
                )
                else -> {}
            }
        }
    }
}

/**
 * Shows the mixed page: an albums section and a programs section, each drawn only when its list is
 * non-empty, with an empty state when neither has rows and no search is running.
 */
@Composable
fun AllContent(
    searchQuery: String,
    albums: List<AlbumObj>?,
    programs: List<HomeRecommend>?,
    programStarMap: Map<Long, Boolean>,
    isLoading: Boolean = false,
    onExpandAlbums: () -> Unit,
    onExpandPrograms: () -> Unit,
    onSubscribeAlbum: (Int, Boolean) -> Unit,
    onAlbumClick: (Int) -> Unit,
    onProgramCoverClick: (HomeRecommend) -> Unit,
    onProgramPlay: (HomeRecommend) -> Unit,
    onProgramStar: (Long, Boolean) -> Unit,
    onProgramShare: (Long) -> Unit,
    onProgramReport: (Long) -> Unit,
) {
    // Keyed on Unit, so the report runs when this page enters composition, not on each
    // recomposition. A later change of searchQuery is not reported while the page stays composed.
    // Pages 0, 1 and 2 report 1, 2 and 3.
    LaunchedEffect(Unit) {
        ClickReporter.reportSearchTab(searchQuery, 1)
    }

    val albumList = albums ?: emptyList()
    val programList = programs ?: emptyList()
    // The empty state needs both lists empty and isLoading false. While a search is still running
    // with nothing yet, an empty LazyColumn is drawn instead.
    if (albumList.isEmpty() && programList.isEmpty() && !isLoading) {
        EmptyState()
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.background)),
        contentPadding = PaddingValues(vertical = 16.dp),
    ) {
        if (albumList.isNotEmpty()) {
            item {
                // More shows when there are two or more albums, even if all of them fit in the
                // three shown. Its click reports reportMoreClick with 1 for albums and then runs
                // the wrapped expand callback.
                SectionHeader(title = "专辑", showMore = albumList.size > 1, onMoreClick = {
                    ClickReporter.reportMoreClick(searchQuery, 1)
                    onExpandAlbums()
                })
            }
            // At most three albums appear here. For a list of five, items 0 to 2 are shown, and
            // the rest only on the Albums page once it is expanded.
            val shownAlbums = albumList.take(3)
            items(shownAlbums) { album ->
                AlbumItem(
                    album = album,
                    onSubscribeClick = { onSubscribeAlbum(album.albumId, !album.subscribed) },
                    onClick = { onAlbumClick(album.albumId) },
                )
            }
        }
        // The gap is added only between two non-empty sections, so a lone section starts right at
        // the content padding.
        if (albumList.isNotEmpty() && programList.isNotEmpty()) {
            item {
                Spacer(Modifier.height(16.dp))
            }
        }
        if (programList.isNotEmpty()) {
            item {
                SectionHeader(title = "节目", showMore = programList.size > 1, onMoreClick = {
                    ClickReporter.reportMoreClick(searchQuery, 2)
                    onExpandPrograms()
                })
            }
            // Programs on this page are capped at forty, unlike the three-row limit of the
            // collapsed Programs page.
            val shownPrograms = programList.take(40)
            // A null programId becomes 0L for both the star lookup and every callback. A missing
            // map entry counts as not starred, and the star click passes the opposite of the
            // current state, so a starred row sends false.
            items(shownPrograms) { program ->
                val programId = program.programId ?: 0L
                val isStarred = programStarMap[programId] == true
                ProgramItem(
                    program = program,
                    isStarred = isStarred,
                    onCoverClick = { onProgramCoverClick(program) },
                    onPlayClick = { onProgramPlay(program) },
                    onStarClick = { onProgramStar(programId, !isStarred) },
                    onShareClick = { onProgramShare(programId) },
                    onReportClick = { onProgramReport(programId) },
                )
            }
        }
    }
}

/**
 * Draws a section title with an optional right-aligned More link.
 */
@Composable
fun SectionHeader(title: String, showMore: Boolean = true, onMoreClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = colorResource(R.color.text_primary),
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleLarge,
        )
        // The weighted spacer takes the free width, which pushes the More link to the row's end.
        Spacer(Modifier.weight(1f))
        if (showMore) {
            // The label and the arrow form one click target, and indication null turns off the
            // ripple on press.
            Row(
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onMoreClick() },
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "更多", color = colorResource(R.color.text_secondary))
                Icon(
                    Icons.Default.KeyboardArrowRight,
                    contentDescription = "更多",
                    tint = colorResource(R.color.text_secondary),
                )
            }
        }
    }
}

/**
 * Shows the Albums page: a header, then the first three albums, or every album once isExpanded is
 * true.
 */
@Composable
fun AlbumContent(
    searchQuery: String,
    albums: List<AlbumObj>?,
    isExpanded: Boolean,
    isLoading: Boolean = false,
    onExpandAlbums: () -> Unit,
    onSubscribeAlbum: (Int, Boolean) -> Unit,
    onAlbumClick: (Int) -> Unit,
) {
    LaunchedEffect(Unit) {
        ClickReporter.reportSearchTab(searchQuery, 2)
    }

    val albumList = albums ?: emptyList()
    if (albumList.isEmpty() && !isLoading) {
        EmptyState()
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.background)),
        contentPadding = PaddingValues(vertical = 16.dp),
    ) {
        item {
            // More hides once expanded. Because an empty list reaches this point only while
            // loading, size >= 1 leaves the header without a More link until albums arrive. Its
            // click reports 1, the same value the All page uses for albums.
            SectionHeader(title = "专辑", showMore = !isExpanded && albumList.size >= 1, onMoreClick = {
                ClickReporter.reportMoreClick(searchQuery, 1)
                onExpandAlbums()
            })
        }
        // Collapsed lists only show the first three albums
        val shownAlbums = if (isExpanded) albumList else albumList.take(3)
        // Each subscribe click passes the album's id and the opposite of its current subscribed
        // flag; the row itself does not flip that flag.
        items(shownAlbums) { album ->
            AlbumItem(
                album = album,
                onSubscribeClick = { onSubscribeAlbum(album.albumId, !album.subscribed) },
                onClick = { onAlbumClick(album.albumId) },
            )
        }
    }
}

/**
 * Shows the Programs page, with the same collapsed and expanded rule as the Albums page but over
 * HomeRecommend rows with star, share and report actions.
 */
@Composable
fun ProgramContent(
    searchQuery: String,
    programs: List<HomeRecommend>?,
    isExpanded: Boolean,
    programStarMap: Map<Long, Boolean>,
    isLoading: Boolean = false,
    onExpandPrograms: () -> Unit,
    onProgramCoverClick: (HomeRecommend) -> Unit,
    onProgramPlay: (HomeRecommend) -> Unit,
    onProgramStar: (Long, Boolean) -> Unit,
    onProgramShare: (Long) -> Unit,
    onProgramReport: (Long) -> Unit,
) {
    LaunchedEffect(Unit) {
        ClickReporter.reportSearchTab(searchQuery, 3)
    }

    val programList = programs ?: emptyList()
    if (programList.isEmpty() && !isLoading) {
        EmptyState()
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.background)),
        contentPadding = PaddingValues(vertical = 16.dp),
    ) {
        item {
            // More is offered only while collapsed and the list has rows; it reports 2, matching
            // the All page's programs link.
            SectionHeader(title = "节目", showMore = !isExpanded && programList.size >= 1, onMoreClick = {
                ClickReporter.reportMoreClick(searchQuery, 2)
                onExpandPrograms()
            })
        }
        // Collapsed lists only show the first three programs
        val shownPrograms = if (isExpanded) programList else programList.take(3)
        // As on the All page, a null id falls back to 0L, and the star state comes from
        // programStarMap, not from the program object.
        items(shownPrograms) { program ->
            val programId = program.programId ?: 0L
            val isStarred = programStarMap[programId] == true
            ProgramItem(
                program = program,
                isStarred = isStarred,
                onCoverClick = { onProgramCoverClick(program) },
                onPlayClick = { onProgramPlay(program) },
                onStarClick = { onProgramStar(programId, !isStarred) },
                onShareClick = { onProgramShare(programId) },
                onReportClick = { onProgramReport(programId) },
            )
        }
    }
}

/**
 * Fills the page with a centered 64.dp picture and two lines of secondary text, used by every page
 * when its lists are empty and no search is running.
 */
@Composable
fun EmptyState() {
    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.background)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_search_empty),
            contentDescription = "搜索结果为空",
            modifier = Modifier.size(64.dp),
        )
        Spacer(Modifier.height(36.dp))
        Text(
            text = "暂时还没有相关内容哦",
            color = colorResource(R.color.text_secondary),
            style = TextStyle(fontSize = 16.sp),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "去听听其他感兴趣的吧",
            color = colorResource(R.color.text_secondary),
            style = TextStyle(fontSize = 16.sp),
        )
    }
}

/**
 * Embeds the classic-view play card for one program in Compose and keeps its play state in step
 * with the shared player manager.
 */
@Composable
fun PlayButtonNative(
    program: HomeRecommend,
    modifier: Modifier = Modifier,
    showCover: Boolean = false,
    miniFloatingStyle: Boolean = false,
    onPlayClick: () -> Unit,
) {
    val context = LocalContext.current
    // The manager is fetched once and kept across recompositions. Its snapshotFlow drives the
    // refresh loop below.
    val playerManager = remember { LfExoPlayerManager.getOrCreate() }

    // One native play card per program
    key(program.programId) {
        // Inside key(programId), a row that gets a different program id drops this card and builds
        // a new one, instead of reusing a card set up for another program.
        val playCardView = remember {
            PlayCardInListView(context).apply {
                // MATCH_PARENT lets the card fill the FrameLayout that hosts it, whose size comes
                // from the Compose modifier, 40.dp in ProgramItem.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                setMiniFloatingStyle(miniFloatingStyle)
                if (showCover) {
                    setCover(program.albumCoverThumbnail)
                }
                setOnClickListener { onPlayClick() }
            }
        }

        // The remember block ran only once, so this effect reapplies the style and cover whenever
        // those inputs change. Setting showCover to false does not clear a cover set earlier.
        LaunchedEffect(showCover, program.albumCoverThumbnail, miniFloatingStyle) {
            playCardView.setMiniFloatingStyle(miniFloatingStyle)
            if (showCover) {
                playCardView.setCover(program.albumCoverThumbnail)
            }
        }

        // This effect restarts only when programId changes and collects until the button leaves
        // composition. On every emission from the player manager it refreshes the card's play
        // state for this program.
        LaunchedEffect(program.programId) {
            // lastCover holds the thumbnail last given to the card by this loop, so setCover runs
            // again only when the thumbnail differs from it and showCover is true.
            var lastCover = program.albumCoverThumbnail
            playerManager.snapshotFlow.collect {
                playCardView.refreshPlayState(program.programId)
                if (showCover && lastCover != program.albumCoverThumbnail) {
                    lastCover = program.albumCoverThumbnail
                    playCardView.setCover(lastCover)
                }
            }
        }

        // The factory runs once for this AndroidView and wraps the remembered card in a new
        // FrameLayout. There is no update block, so all later changes reach the card through the
        // effects above.
        AndroidView(
            factory = {
                FrameLayout(it).apply { addView(playCardView) }
            },
            modifier = modifier,
        )
    }
}

/**
 * Builds text with every case-insensitive keyword match colored. For example, "Hello World" with
 * ["o"] gives "Hell", a colored "o", " W", a colored "o", then "rld". Null text gives an empty
 * string, and null or empty keywords give the plain text.
 */
@Composable
fun highlightText(text: String?, keywords: List<String>?): AnnotatedString {
    if (text == null) return AnnotatedString("")
    if (keywords == null || keywords.isEmpty()) return AnnotatedString(text)

    return buildAnnotatedString {
        // Only the search runs on lowercased copies (Locale.ROOT). The appended pieces come from
        // the original text, so the original casing is kept.
        val lowerText = text.lowercase(Locale.ROOT)
        var lastIndex = 0
        // Keywords are tried in list order, and lastIndex carries over from one keyword to the
        // next, so each keyword is searched only after the previous keyword's last match. With
        // "Hello World", ["o", "h"], the search for "h" starts at index 8 and finds nothing.
        for (keyword in keywords) {
            val lowerKeyword = keyword.lowercase(Locale.ROOT)
            // An empty keyword is skipped because indexOf("") returns lastIndex itself, so
            // lastIndex would never move forward and the while loop would not end.
            if (lowerKeyword.isEmpty()) continue
            var index = lowerText.indexOf(lowerKeyword, lastIndex)
            while (index >= 0) {
                if (index > lastIndex) {
                    append(text.substring(lastIndex, index))
                }
                withStyle(SpanStyle(color = colorResource(R.color.highlight))) {
                    append(text.substring(index, index + keyword.length))
                }
                lastIndex = index + keyword.length
                index = lowerText.indexOf(lowerKeyword, lastIndex)
            }
        }
        // This appends whatever follows the last match, or the whole text when nothing matched.
        if (lastIndex < text.length) {
            append(text.substring(lastIndex))
        }
    }
}

// Turns the server's <em>...</em> markup into highlighted spans
@Composable
fun parseHtmlHighlight(text: String?): AnnotatedString {
    // Null input returns an empty string; text with no <em> pairs comes back unchanged, with no
    // highlights.
    if (text == null) return AnnotatedString("")

    return buildAnnotatedString {
        // The non-greedy group makes "<em>a</em>x<em>b</em>" two matches rather than one spanning
        // both. Because . does not match line breaks, a pair split by a newline stays as literal
        // text.
        val regex = Regex("<em>(.*?)</em>")
        var lastEnd = 0
        for (match in regex.findAll(text)) {
            if (match.range.first > lastEnd) {
                append(text.substring(lastEnd, match.range.first))
            }
            withStyle(SpanStyle(color = colorResource(R.color.highlight))) {
                append(match.groupValues[1])
            }
            // range.last is inclusive, hence the +1. In "a<em>b</em>c" the match covers 1..10, so
            // lastEnd becomes 11 and "c" is appended after the colored "b", with both tags
            // dropped.
            lastEnd = match.range.last + 1
        }
        if (lastEnd < text.length) {
            append(text.substring(lastEnd))
        }
    }
}

/**
 * Draws one album row: cover, highlighted name and intro or summary, and a subscribe button whose
 * label and color follow album.subscribed.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun AlbumItem(
    album: AlbumObj,
    onSubscribeClick: () -> Unit,
    onClick: () -> Unit = {},
) {
    // Only the first value in highlightsV2 is used. A null or empty map gives null info, so both
    // texts fall back to highlightText with null keywords, which returns plain text.
    val highlightInfo = album.highlightsV2?.values?.firstOrNull()
    val hasSummary = highlightInfo?.has_summary == true

    // A summary containing <em> markup takes precedence over keyword highlighting of the intro
    // line; without it the intro is highlighted by keyword. The title is the name, by keyword.
    val titleText = if (hasSummary && highlightInfo?.summary != null && highlightInfo.summary?.contains("<em>") == true) {
        highlightText(album.albumName, highlightInfo.keywords)
    } else {
        highlightText(album.albumName, highlightInfo?.keywords)
    }
    val summaryText = if (hasSummary && highlightInfo?.summary != null && highlightInfo.summary?.contains("<em>") == true) {
        parseHtmlHighlight(highlightInfo.summary)
    } else {
        highlightText(album.albumIntro, highlightInfo?.keywords)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null cover or name becomes an empty string before it reaches Glide and the content
        // description.
        val coverUrl = album.albumCover ?: ""
        val albumName = album.albumName ?: ""
        GlideImage(
            model = coverUrl,
            contentDescription = albumName,
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(16.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = titleText,
                color = colorResource(R.color.text_primary),
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = summaryText,
                color = colorResource(R.color.text_secondary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.width(16.dp))
        // The two buttons differ only in label and container color. RoundedCornerShape(50) is a
        // percentage, which gives pill-shaped ends.
        if (album.subscribed) {
            Button(
                onClick = { onSubscribeClick() },
                modifier = Modifier.height(36.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.subscribed_button)),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(text = "已订阅")
            }
        } else {
            Button(
                onClick = onSubscribeClick,
                modifier = Modifier.height(36.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.highlight)),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(text = "订阅")
            }
        }
    }
}

/**
 * Draws one program row. The cover, text column, more menu and play card each start a different
 * action, and the row keeps its own menu and show-notes state.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun ProgramItem(
    program: HomeRecommend,
    isStarred: Boolean = false,
    onCoverClick: () -> Unit = {},
    onPlayClick: () -> Unit = {},
    onStarClick: () -> Unit = {},
    onShareClick: () -> Unit = {},
    onReportClick: () -> Unit = {},
) {
    // Highlight data is chosen the same way as in AlbumItem, with programNotes as the fallback
    // body.
    val highlightInfo = program.highlightsV2?.values?.firstOrNull()
    val hasSummary = highlightInfo?.has_summary == true

    val titleText = if (hasSummary && highlightInfo?.summary != null && highlightInfo.summary?.contains("<em>") == true) {
        highlightText(program.programName, highlightInfo.keywords)
    } else {
        highlightText(program.programName, highlightInfo?.keywords)
    }
    val summaryText = if (hasSummary && highlightInfo?.summary != null && highlightInfo.summary?.contains("<em>") == true) {
        parseHtmlHighlight(highlightInfo.summary)
    } else {
        highlightText(program.programNotes, highlightInfo?.keywords)
    }

    // Both flags are local to this row's composition and are not stored in any view model.
    var isMenuOpen by remember { mutableStateOf(false) }
    var isShownotesOpen by remember { mutableStateOf(false) }

    // The dialog stays up while the flag is true, and its dismiss callback clears the flag.
    if (isShownotesOpen) {
        ShownotesDialog(program) { isShownotesOpen = false }
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the cover calls onCoverClick; clicks on the text column open the show notes
        // instead.
        GlideImage(
            model = program.albumCover,
            contentDescription = program.programName,
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable { onCoverClick() },
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(16.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth(1f)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    // The flag opens the dialog on the next composition; the report sends type 5.
                    isShownotesOpen = true
                    ClickReporter.reportTypeClick(5)
                },
        ) {
            Text(
                text = titleText,
                color = colorResource(R.color.text_primary),
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = summaryText,
                color = colorResource(R.color.text_secondary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // "<show time> | <minutes>分钟", at least one minute
                val builder = StringBuilder()
                // A null or blank showTime is left out, so the line is then just the minutes part.
                val showTime = program.showTime
                if (showTime != null && !showTime.isBlank()) {
                    builder.append(program.showTime)
                    builder.append(" | ")
                }
                // Integer division treats the length as milliseconds. For example, 600000 gives
                // 10分钟, and 30000 gives 0, which coerceAtLeast lifts to 1分钟.
                val infoText = builder
                    .append("${(program.programTimeLength / 1000 / 60).coerceAtLeast(1L)}分钟")
                    .toString()
                Text(
                    text = infoText,
                    color = colorResource(R.color.text_secondary),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.weight(1f))
                LaterListenButton(program)
                // The Box anchors the dropdown to the more icon, so the menu opens next to it.
                Box {
                    Image(
                        painter = painterResource(R.drawable.ic_more),
                        contentDescription = "更多",
                        modifier = Modifier
                            .clickable { isMenuOpen = true }
                            .padding(horizontal = 12.dp),
                    )
                    // Every item runs its callback first and then closes the menu. Dismissing by
                    // tapping outside only closes it.
                    DropdownMenu(
                        expanded = isMenuOpen,
                        onDismissRequest = { isMenuOpen = false },
                        modifier = Modifier.background(colorResource(R.color.background)),
                    ) {
                        // The label and the star drawable switch with isStarred. MyIcon draws the
                        // drawable with its own colors, where Icon would tint it.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = if (isStarred) "取消收藏" else "收藏",
                                    color = colorResource(R.color.text_primary),
                                )
                            },
                            onClick = {
                                onStarClick()
                                isMenuOpen = false
                            },
                            leadingIcon = {
                                MyIcon(
                                    painter = painterResource(if (isStarred) R.drawable.ic_star_filled else R.drawable.ic_star_outline),
                                    contentDescription = if (isStarred) "取消收藏" else "收藏",
                                )
                            },
                        )
                        HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.divider))
                        DropdownMenuItem(
                            text = { Text(text = "分享", color = colorResource(R.color.text_primary)) },
                            onClick = {
                                onShareClick()
                                isMenuOpen = false
                            },
                            leadingIcon = { Icon(Icons.Default.Share, contentDescription = "分享") },
                        )
                        HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.divider))
                        DropdownMenuItem(
                            text = { Text(text = "举报", color = colorResource(R.color.text_primary)) },
                            onClick = {
                                onReportClick()
                                isMenuOpen = false
                            },
                            leadingIcon = { Icon(Icons.Default.Warning, contentDescription = "举报") },
                        )
                    }
                }
                // This uses the default showCover and miniFloatingStyle, both false, so the card
                // gets no cover here.
                PlayButtonNative(
                    program = program,
                    modifier = Modifier.size(40.dp),
                    onPlayClick = onPlayClick,
                )
            }
        }
    }
}

// An untinted icon: paints the painter and exposes it as an image to accessibility
@Composable
fun MyIcon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // Semantics are attached only when there is a description, so a null description leaves the
    // icon without an accessibility label or image role.
    val semantics = if (contentDescription != null) {
        Modifier.semantics {
            this.contentDescription = contentDescription
            role = Role.Image
        }
    } else {
        Modifier
    }
    // With no size modifier, paint sizes the box to the painter's intrinsic size by default, and
    // FillWidth scales the image to the box's width.
    Box(
        modifier
            .toolingGraphicsLayer()
            .paint(painter, contentScale = ContentScale.FillWidth)
            .then(semantics)
    )
}

/**
 * The result view of SearchFrag: reads the search state of [viewModel] and shows it in
 * [SearchResultContent]; expanding a section loads its full list.
 */
@Composable
fun SearchResultScreen(
    viewModel: SearchViewModel,
    onAlbumClick: (Int) -> Unit,
    onProgramClick: (HomeRecommend) -> Unit,
    onProgramPlay: (HomeRecommend) -> Unit,
    onFavoriteChanged: (Long, Boolean) -> Unit,
    onShare: (Long) -> Unit,
    onReport: (Long) -> Unit,
) {
    // Each collectAsState turns a view-model flow into state, so an emission on any of them
    // recomposes the whole result content.
    val query by viewModel.queryFlow.collectAsState()
    val albums by viewModel.albumsFlow.collectAsState()
    val programs by viewModel.programsFlow.collectAsState()
    val albumsLoaded by viewModel.albumsLoadedFlow.collectAsState()
    val programsLoaded by viewModel.programsLoadedFlow.collectAsState()
    val collectStates by viewModel.collectStatesFlow.collectAsState()
    val searching by viewModel.searchingFlow.collectAsState()
    // The loaded flags act as the expanded flags, so a section shows its full list once the view
    // model reports it loaded. Expand and subscribe actions go straight to the view model, while
    // the other actions go to the caller.
    SearchResultContent(
        searchQuery = query,
        albums = albums,
        programs = programs,
        albumsExpanded = albumsLoaded,
        programsExpanded = programsLoaded,
        programStarMap = collectStates,
        isLoading = searching,
        onExpandAlbums = viewModel::loadAlbums,
        onExpandPrograms = viewModel::loadPrograms,
        onSubscribeAlbum = viewModel::setAlbumSubscribe,
        onAlbumClick = onAlbumClick,
        onProgramCoverClick = onProgramClick,
        onProgramPlay = onProgramPlay,
        onProgramStar = onFavoriteChanged,
        onProgramShare = onShare,
        onProgramReport = onReport,
    )
}
