/*
 * Builds the Compose UI that follows the subtitles of the current program: a full subtitle page, a
 * one-line card for the home screen, a row renderer that both of them use, and a floating player
 * you can drag. SubtitleScreen collects playback snapshots from LfExoPlayerManager and passes them
 * to SubtitleScreenContent. That function draws the header and SubtitleList, and it leaves the
 * page when the program id changes. SubtitleList keeps its auto-scroll, menu and selection state
 * in SubtitleStateViewModel. The list and HomeSubtitleCard both open a transparent full-screen
 * Dialog with a bubble menu. The bubble is placed by moving the root coordinates of the press into
 * the dialog box and clamping them to its bounds. Several paths check LocalInspectionMode so that
 * previews don't touch the player singleton.
 */
package app.telrelor

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.album.PlayCardController
import app.api.ClickEvent as SubtitleAction
import app.api.Page as PageScene
import app.ui.bubble.ShareBubble
import app.ui.bubble.BubbleActionMenu
import app.ui.bubble.headerIcon
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.windowRect
import app.home.PlayButtonNative
import app.ui.UiFactory.normalToastText
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.ClickReporter as EventReporter
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.home.side.TelreLorSelectLp
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.widget.ComposeLpWrap
import com.cynolin.laifufm.util.SubtitleObj
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.Navigator
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Used for the English line of a row, and also for the Chinese line of rows where isEn() is true,
 * so both lines of a two-language row share one size.
 */
private val englishTextStyle = TextStyle(
    fontSize = 16.sp,
    fontWeight = FontWeight(500),
    lineHeight = 24.sp
)

/**
 * Used for the Chinese line only when the row is not English, so Chinese-only rows show larger
 * text.
 */
private val chineseTextStyle = TextStyle(
    fontSize = 24.sp,
    fontWeight = FontWeight(600),
    lineHeight = 38.sp
)

/**
 * Vertical content padding of the subtitle LazyColumn, so space is added before the first row and
 * after the last row.
 */
private val defaultTopPadding = 50.dp

/**
 * Passed as the scroll offset to animateScrollToItem. Because it is negative, the target row comes
 * to rest about 130dp below the top of the viewport instead of flush with it. SubtitleList
 * converts it to pixels once per density.
 */
private val defaultBottomOffset = (-130).dp

/**
 * Play button of the floating player; a plain circle in previews.
 */
@Composable
private fun PlayPlaceholder() {
    if (LocalInspectionMode.current) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(colorResource(R.color.float_player_bg)),
        )
        return
    }
    val player = LfExoPlayerManager.instance()
    // Starts from the player's current stateVersion, so the first composition already matches. The
    // collector below writes only when the version differs, so snapshots that don't change the
    // version cause no recomposition.
    var refreshKey by remember { mutableLongStateOf(player.stateVersion) }
    LaunchedEffect(player) {
        // The emitted value is not used. Each emission only prompts a fresh read of stateVersion.
        player.snapshotFlow.collect {
            val version = player.stateVersion
            if (version != refreshKey) {
                refreshKey = version
            }
        }
    }
    // Re-read the current item whenever the player reports a new state.
    key(refreshKey) {
        // When there is no current item or it has no recommend, nothing is drawn in this slot. The
        // spacers next to it in FloatingPlayer stay.
        val recommend = player.currentItem?.recommend
        if (recommend != null) {
            // A click plays the recommend through PlayCardController and reports floating-player
            // code 1. The close button in GlobalFloatingPlayer reports code 2.
            PlayButtonNative(
                program = recommend,
                modifier = Modifier.size(48.dp),
                miniFloatingStyle = true,
                onPlayClick = {
                    PlayCardController.play(recommend)
                    EventReporter.reportFloatingPlayerClick(1)
                }
            )
        }
    }
}

private typealias PlaybackSnapshot = LfExoPlayerManager.PlaybackSnapshot

@Composable
fun SubtitleScreen() {
    // The view model is tied to the nearest ViewModelStoreOwner, so the list's scroll and menu
    // state outlives recomposition of this screen.
    val subtitleStateViewModel = viewModel<SubtitleStateViewModel>()
    // Outside previews the snapshot flow is collected only while the lifecycle is at least
    // STARTED. It is seeded with lastSnapshot, so the first frame shows the last known state
    // instead of nothing. In previews a constant null state is used.
    val playbackState: State<PlaybackSnapshot?> = if (!LocalInspectionMode.current) {
        LfExoPlayerManager.instance().snapshotFlow.collectAsStateWithLifecycle(
            LfExoPlayerManager.instance().lastSnapshot
        )
    } else {
        remember { mutableStateOf(null) }
    }
    val playback by playbackState
    // The State object, not its value, goes into the seek lambda, so seekPlayback reads the
    // snapshot as it is at click time.
    SubtitleScreenContent(
        playback = playback,
        subtitleStateViewModel = subtitleStateViewModel,
        onSeek = { delta -> seekPlayback(playbackState, delta) }
    )
}

@Composable
private fun SubtitleScreenContent(
    playback: PlaybackSnapshot?,
    subtitleStateViewModel: SubtitleStateViewModel,
    onSeek: (Long) -> Unit,
) {
    DisposableEffect(Unit) {
        onDispose { }
    }
    // The view returned by HostBallHolder.currentView() supplies the top padding through its
    // windowRect.top, falling back to 0 when there is no view. The Canvas below also draws that
    // view.
    val hostView = HostBallHolder.currentView()
    val statusHeightPx = hostView?.windowRect?.top ?: 0
    // Converts pixels to dp. For example, 72 px at density 3 gives 24 dp of top padding.
    val statusBarTopPadding = with(LocalDensity.current) { statusHeightPx.toDp() }
    val inPreview = LocalInspectionMode.current
    // rememberUpdatedState lets the track-change effect below use the current dispatcher without
    // restarting when the owner changes.
    val backDispatcher by rememberUpdatedState(LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher)
    // Holds the previous program id across restarts of the effect. It stays null until the first
    // snapshot arrives, so the first program seen never triggers leaving the page.
    var lastAudioId by remember { mutableStateOf<Long?>(null) }
    val context = LocalContext.current

    ScreenshotSentenceShareEffect(playback?.programId ?: -1L, PageScene.Second)
    val overlayState by SubtitleOverlay.state.collectFlowWithLifecycleForPreview()

    // While an overlay is shown, back closes it first. When overlayState is null the handler is
    // disabled and back goes to the dispatcher's other callbacks.
    BackHandler(enabled = overlayState != null) {
        SubtitleOverlay.dismiss()
    }

    // Runs once each time this content enters composition.
    LaunchedEffect(Unit) {
        SubtitlePageState.markShown()
    }

    // Leave the page when another audio starts playing.
    LaunchedEffect(playback?.programId, inPreview) {
        if (inPreview) return@LaunchedEffect
        val current = playback ?: return@LaunchedEffect
        val audioId = current.programId
        val previous = lastAudioId
        // Compares ids only once a previous id exists. Ids 10 then 11 may leave the page; null
        // then 10 only records 10; the same id after a restart caused by inPreview does nothing.
        if (previous != null && previous != audioId) {
            if (SubtitlePageState.shouldLeaveOnTrackChange()) {
                SubtitleOverlay.dismiss()
                // Pops through the back dispatcher when there is somewhere to go back to;
                // otherwise it ends floating mode through HomeAct.
                if (SubtitlePageState.canNavigateBack()) {
                    backDispatcher?.onBackPressed()
                } else {
                    HomeAct.stopFloating(context)
                }
            }
        }
        // Recorded even when the page stays, so the next change is compared with the latest id.
        lastAudioId = audioId
    }

    // Draws the host view into this canvas behind the page content, using that view's alpha. The
    // background is applied before the padding, so it also fills the area above the padding.
    Canvas(
        modifier = Modifier
            .background(colorResource(R.color.subtitle_bg))
            .fillMaxSize()
            .padding(top = statusBarTopPadding)
            .alpha(hostView?.alpha ?: 1f)
    ) {
        hostView?.draw(drawContext.canvas.nativeCanvas)
    }

    // Root y coordinate, in pixels, of the header's bottom edge; it stays 0 until the header is
    // measured. SubtitleList receives it as listTop to decide whether its bubble fits above a row.
    var headerBottom by remember { mutableFloatStateOf(0f) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 16.dp)
                .onGloballyPositioned { lc ->
                    if (lc.isAttached) {
                        // Top of the header in root coordinates plus its height. For example, a
                        // top of 72 px and a height of 132 px gives 204.
                        headerBottom = lc.localToRoot(Offset.Zero).y + lc.size.height
                    }
                }
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_subtitle_header),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .headerIcon(),
            )
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "查看字幕",
                    color = colorResource(R.color.text_primary),
                    style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight(500), lineHeight = 27.sp),
                )
                Text(
                    text = "长按字幕可分享",
                    color = colorResource(R.color.text_secondary),
                    style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight(500), lineHeight = 18.sp),
                )
            }
            // Header share entry. It reports ClickTitleShare and opens TelreLorSelectLp with its
            // default arguments; the row menu's share passes an index and a start time instead.
            Row(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        EventReporter.reportSubtitleAction(
                            SubtitleAction.ClickTitleShare,
                            playback?.programId ?: -1L,
                            PageScene.Second,
                        )
                        Navigator.navigate(BaseActivity.currentActivity(), ComposeLpWrap(TelreLorSelectLp()))
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_share),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colorResource(R.color.text_primary),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "分享",
                    color = colorResource(R.color.text_primary),
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight(400), lineHeight = 24.sp),
                )
            }
        }
        // The gradient Box is declared after the list, so it draws on top and fades rows that
        // scroll up under the header.
        Box(modifier = Modifier.fillMaxSize()) {
            SubtitleList(
                viewModel = subtitleStateViewModel,
                subtitles = playback?.sentences ?: emptyList(),
                currentIndex = playback?.sentenceIndex ?: -1,
                onSeek = onSeek,
                listTop = headerBottom,
                audioId = playback?.programId ?: -1L,
            )
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .height(150.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(colorResource(R.color.subtitle_bg), Color.Transparent)
                        )
                    )
            )
        }
    }

    // The overlay panel is declared last, so it draws above the page.
    if (!inPreview) {
        val overlay = overlayState
        if (overlay != null) {
            SubtitleOverlayPanel(overlay)
        }
    }
}

@Composable
fun HomeSubtitleCard(
    subtitle: SubtitleObj?,
    showLoading: Boolean,
    onClick: () -> Unit,
    audioId: Long,
    trackExposure: Boolean = true,
    isGenerating: Boolean = false,
) {
    val density = LocalDensity.current
    val inPreview = LocalInspectionMode.current
    // The effect is composed only while there is a subtitle and exposure tracking is on. Changing
    // either one adds it to or removes it from composition.
    if (subtitle != null && trackExposure) {
        ScreenshotSentenceShareEffect(audioId, PageScene.Main)
    }
    val scope = rememberCoroutineScope()
    // Bubble size and gap in pixels, recomputed only when density changes. The dialog uses them to
    // centre the bubble over the press and to clamp it inside the box.
    val bubbleWidthPx = remember(density) { with(density) { 72.dp.roundToPx() } }
    val bubbleHeightPx = remember(density) { with(density) { 84.dp.roundToPx() } }
    val bubbleGapPx = remember(density) { with(density) { 8.dp.roundToPx() } }
    var showMenu by remember { mutableStateOf(false) }
    var shareLoading by remember { mutableStateOf(false) }
    var shareImagePath by remember { mutableStateOf<String?>(null) }
    var selectedSubtitle by remember { mutableStateOf<SubtitleObj?>(null) }
    // Root coordinates of the last long press. The bubble offset is computed relative to the
    // dialog box from this value.
    var pressOffset by remember { mutableStateOf(Offset.Zero) }
    var cardCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var menuBoxCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val scrollState = rememberScrollState()
    // Remembers the previous value of showMenu, so the effect below can tell a true-to-false
    // change from the first run.
    val menuWasShown = remember { mutableStateOf(false) }

    // While the menu is open, the card shows the line that was captured at the long press, so a
    // line change during playback doesn't swap the text under the bubble. Otherwise it shows the
    // current subtitle.
    val displayedSubtitle = (if (showMenu) selectedSubtitle else null) ?: subtitle
    // Keys the pointerInput below, so the gesture detector restarts and captures the new subtitle
    // whenever the shown line changes.
    val displayedStart = if (showMenu) selectedSubtitle?.start else subtitle?.start

    // When the menu closes, the text scrolls back to the top and the captured line is cleared. On
    // the first run both values are false, so nothing scrolls.
    LaunchedEffect(showMenu) {
        if (menuWasShown.value && !showMenu) {
            scrollState.scrollTo(0)
        }
        menuWasShown.value = showMenu
        if (!showMenu) {
            selectedSubtitle = null
        }
    }

    // If the subtitle goes away while the menu is open, the menu closes because there is nothing
    // left to share.
    LaunchedEffect(subtitle) {
        if (subtitle == null) {
            showMenu = false
        }
    }

    // Compares against the scroll range from the first run, not the previous one. For example, 0
    // then 120 closes the menu, while a later return to 0 leaves it alone, so text of a different
    // height hides a bubble that no longer matches it.
    LaunchedEffect(Unit) {
        val initialMaxValue = scrollState.maxValue
        snapshotFlow { scrollState.maxValue }.collect { maxValue ->
            if (maxValue != initialMaxValue) {
                showMenu = false
            }
        }
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .height(230.dp)
                .fillMaxWidth()
                .padding(horizontal = 26.dp)
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_quote_start),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(24.dp),
                tint = colorResource(R.color.quote_tint),
            )
            if (subtitle != null) {
                Box(
                    modifier = Modifier
                        .padding(vertical = 32.dp)
                        .fillMaxSize()
                ) {
                    SubtitleRow(
                        item = displayedSubtitle ?: subtitle,
                        isPlaying = true,
                        showSpeaker = false,
                        rowModifier = Modifier
                            .fillMaxSize()
                            .onGloballyPositioned { cardCoordinates = it }
                            .pointerInput(displayedStart) {
                                // A long press while content is generating only shows a toast and
                                // reports nothing. Otherwise it always reports, but opens the menu
                                // only when the card's coordinates are attached.
                                detectTapGestures(
                                    onLongPress = { offset ->
                                        if (isGenerating) {
                                            ToastUtil.show(normalToastText("生成完成后可分享"))
                                            return@detectTapGestures
                                        }
                                        EventReporter.reportSubtitleAction(
                                            SubtitleAction.LongPress,
                                            audioId,
                                            PageScene.Main,
                                        )
                                        val coordinates = cardCoordinates
                                        if (coordinates != null && coordinates.isAttached) {
                                            selectedSubtitle = subtitle
                                            // The press position is converted from card-local to
                                            // root coordinates, so it can be compared with the
                                            // dialog box's root origin.
                                            pressOffset = coordinates.localToRoot(offset)
                                            showMenu = true
                                        }
                                    },
                                    onTap = {
                                        showMenu = false
                                        onClick()
                                    },
                                )
                            }
                            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                            .drawWithContent {
                                drawContent()
                                // Fade out the bottom edge once the text has been scrolled.
                                if (scrollState.value > 0) {
                                    // DstIn keeps the content where the gradient is opaque. The
                                    // text stays fully visible down to 80% of the height and fades
                                    // to transparent at the bottom edge.
                                    drawRect(
                                        brush = Brush.verticalGradient(
                                            0f to Color.Black,
                                            0.8f to Color.Black,
                                            1f to Color.Transparent,
                                        ),
                                        blendMode = BlendMode.DstIn,
                                    )
                                }
                            }
                            .verticalScroll(scrollState),
                    )
                }
            } else {
                Text(
                    text = if (showLoading) "正在加载字幕  ".repeat(20) else "没有字幕  ".repeat(20),
                    modifier = Modifier.padding(vertical = 32.dp),
                    fontSize = 30.sp,
                )
            }
            Icon(
                painter = painterResource(R.drawable.ic_quote_end),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(24.dp),
                tint = colorResource(R.color.quote_tint),
            )
        }
        if (showMenu) {
            // A full-screen transparent Dialog puts the bubble above every other view and catches
            // taps outside it. Both the transparent box and onDismissRequest close the menu.
            Dialog(
                onDismissRequest = { showMenu = false },
                properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
            ) {
                val view = LocalView.current
                // Sets the dialog window's dim to 0 after each composition, so the screen behind
                // is not darkened. In Compose dialogs the parent of LocalView provides the window.
                SideEffect {
                    (view.parent as? DialogWindowProvider)?.window?.setDimAmount(0f)
                }
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Transparent)
                        .onGloballyPositioned { menuBoxCoordinates = it }
                ) {
                    // The largest offsets that keep the bubble inside the box. They fall back to 0
                    // when the bubble is larger than the box.
                    val maxX = maxOf(0, constraints.maxWidth - bubbleWidthPx)
                    val maxY = maxOf(0, constraints.maxHeight - bubbleHeightPx)
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Transparent)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { showMenu = false }
                    )
                    ShareBubble(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .offset {
                                // Root origin of the dialog box, or Offset.Zero until the box has
                                // been measured and attached.
                                val origin = menuBoxCoordinates?.takeIf { it.isAttached }?.localToRoot(Offset.Zero)
                                    ?: Offset.Zero
                                val x = pressOffset.x - origin.x
                                val y = pressOffset.y - origin.y
                                // Centres the bubble horizontally over the press and places it a
                                // gap above the press. Example at density 3 with a press at (300,
                                // 500) and origin (0, 0): x = 300 − 108 = 192 and y = 500 − 252 −
                                // 24 = 224, then each is clamped into [0, max].
                                IntOffset(
                                    (x - bubbleWidthPx / 2f).roundToInt().coerceIn(0, maxX),
                                    (y - bubbleHeightPx - bubbleGapPx).roundToInt().coerceIn(0, maxY),
                                )
                            }
                            .graphicsLayer { clip = false },
                        onClick = {
                            val item = selectedSubtitle
                            showMenu = false
                            if (item != null && !inPreview) {
                                shareLoading = true
                                // The scope comes from rememberCoroutineScope, so rendering is
                                // cancelled if the card leaves composition. The finally block
                                // turns the loading indicator off after success, failure or
                                // cancellation.
                                scope.launch {
                                    try {
                                        shareImagePath = renderTelreLorImage(item)
                                    } finally {
                                        shareLoading = false
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }
        // The loading animation covers the whole card area while an image is being rendered.
        if (shareLoading) {
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.Center,
            ) {
                RiveShareLoading()
            }
        }
    }

    // The sheet stays up while a path is set, and its dismiss callback clears the path. Program
    // and album names come from lastSnapshot at composition time and are null in previews.
    shareImagePath?.let { imagePath ->
        val current = if (!inPreview) LfExoPlayerManager.instance().lastSnapshot else null
        TelreLorImageSheet(
            imagePath,
            current?.programName,
            current?.albumName,
            { shareImagePath = null },
            PageScene.Main,
            current?.programId ?: -1L,
        )
    }
}

@Composable
private fun SubtitleList(
    viewModel: SubtitleStateViewModel,
    subtitles: List<SubtitleObj>,
    currentIndex: Int,
    onSeek: (Long) -> Unit,
    listTop: Float,
    audioId: Long,
) {
    // All menu, selection and scroll flags come from view model flows, so the handlers below
    // change state only through view model calls.
    val autoScroll by viewModel.autoScroll.collectFlowWithLifecycleForPreview()
    val menuVisible by viewModel.menuVisible.collectFlowWithLifecycleForPreview()
    val selectedItem by viewModel.selectedItem.collectFlowWithLifecycleForPreview()
    val selectedIndex by viewModel.selectedIndex.collectFlowWithLifecycleForPreview()
    val selectedTop by viewModel.selectedTop.collectFlowWithLifecycleForPreview()
    val selectedBottom by viewModel.selectedBottom.collectFlowWithLifecycleForPreview()
    val pressX by viewModel.pressX.collectFlowWithLifecycleForPreview()
    val scrollRequested by viewModel.scrollRequested.collectFlowWithLifecycleForPreview()
    val density = LocalDensity.current
    val scrollOffsetPx = remember(density) { with(density) { defaultBottomOffset.roundToPx() } }
    // This bubble is wider than the card's bubble, 148dp against 72dp. The height and gap are the
    // same.
    val bubbleWidthPx = remember(density) { with(density) { 148.dp.roundToPx() } }
    val bubbleHeightPx = remember(density) { with(density) { 84.dp.roundToPx() } }
    val bubbleGapPx = remember(density) { with(density) { 8.dp.roundToPx() } }
    val listState = rememberLazyListState()
    val isDragged by listState.interactionSource.collectIsDraggedAsState()
    var menuCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Also runs on the first composition, so every program, including the first, starts with reset
    // view model state.
    LaunchedEffect(audioId) {
        viewModel.resetForNewPlayback()
    }

    // Pause auto scrolling while the user drags or the menu is open; resume after 5 s.
    LaunchedEffect(isDragged, menuVisible) {
        // The effect restarts on every change of isDragged or menuVisible. A drag or an open menu
        // turns auto-scroll off at once. After release, auto-scroll comes back only if 5 s pass
        // with no new drag or menu; for example, a drag at 3 s cancels the pending delay.
        if (isDragged) {
            viewModel.setAutoScroll(false)
            // Reported each time a drag starts, because each start restarts this effect with
            // isDragged true.
            EventReporter.reportTypeClick(1, "subtitle_scroll")
        } else if (menuVisible) {
            viewModel.setAutoScroll(false)
        } else {
            delay(5000L)
            viewModel.setAutoScroll(true)
        }
    }

    // Restarts when the line changes or auto-scroll is turned on again. After the 5 s pause, the
    // list jumps back to the current line.
    LaunchedEffect(currentIndex, autoScroll) {
        if (!autoScroll) return@LaunchedEffect
        // An index outside the list, such as −1 when there is no snapshot, scrolls back to the
        // first row instead.
        if (currentIndex < 0 || currentIndex >= subtitles.size) {
            listState.animateScrollToItem(0, scrollOffsetPx)
            return@LaunchedEffect
        }
        // A new index within 50 ms cancels this run. Quick successive line changes therefore
        // animate only to the last one.
        delay(50L)
        if (!scrollRequested) {
            listState.animateScrollToItem(currentIndex, scrollOffsetPx)
        } else {
            listState.animateScrollToItem(currentIndex, scrollOffsetPx)
            // onScrollHandled is reached only when the animation finishes. If the effect is
            // cancelled mid-scroll, the request stays pending.
            viewModel.onScrollHandled()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(vertical = defaultTopPadding),
        ) {
            // Rows are keyed by start time, which LazyColumn requires to be unique. Two lines with
            // the same start would make it throw.
            itemsIndexed(
                subtitles,
                key = { _, item ->
                    item.start
                }
            ) { index, item ->
                var rowCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
                // Sends the view model the row index and item, the press x in root coordinates,
                // and the row's top and bottom in root coordinates. It does nothing until the row
                // is attached.
                val showMenuAt: (Offset) -> Unit = { offset ->
                    val coordinates = rowCoordinates
                    if (coordinates != null && coordinates.isAttached) {
                        val topLeft = coordinates.localToRoot(Offset.Zero)
                        viewModel.showMenu(
                            index,
                            item,
                            topLeft.x + offset.x,
                            topLeft.y,
                            topLeft.y + coordinates.size.height,
                        )
                    }
                }
                SubtitleRow(
                    item = item,
                    isPlaying = index == currentIndex,
                    isShare = menuVisible && selectedItem != null && selectedIndex == index,
                    showSpeaker = !item.speakerName.isNullOrEmpty(),
                    rowModifier = Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { rowCoordinates = it }
                        .pointerInput(item.start) {
                            // Both a tap and a long press open the menu. Keying on item.start
                            // restarts the detector when a recycled slot gets a different line.
                            detectTapGestures(onLongPress = showMenuAt, onTap = showMenuAt)
                        }
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                )
            }
        }
        if (subtitles.isEmpty()) {
            Text(
                text = "暂无字幕",
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }

    if (menuVisible && selectedItem != null) {
        Dialog(
            onDismissRequest = { viewModel.dismissMenu() },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            val view = LocalView.current
            SideEffect {
                (view.parent as? DialogWindowProvider)?.window?.setDimAmount(0f)
            }
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Transparent)
                    .onGloballyPositioned { menuCoordinates = it }
            ) {
                val maxX = maxOf(0, constraints.maxWidth - bubbleWidthPx)
                val maxY = maxOf(0, constraints.maxHeight - bubbleHeightPx)
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Transparent)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { viewModel.dismissMenu() }
                )
                // The enclosing check guarantees a non-null item when this composition runs. The
                // play and share actions capture this value.
                val item = selectedItem!!
                // Distance in pixels from the header's bottom to the selected row's top. It is 0
                // while the header is unmeasured, which forces the bubble below the row.
                val spaceAbove = if (listTop > 0f) selectedTop - listTop else 0f
                // Show the bubble above the row when there is room below the header, else below it.
                val showAbove = listTop > 0f && spaceAbove >= bubbleHeightPx + bubbleGapPx
                // Example at density 3 with the header bottom at 204 and needed space 252 + 24 =
                // 276: a row top of 500 leaves 296, so the bubble goes above with the arrow at 0°.
                // A row top of 400 leaves 196, so it goes below with the arrow turned 180°.
                val arrowRotation = if (!showAbove) 180f else 0f
                BubbleActionMenu(
                    Modifier
                        .align(Alignment.TopStart)
                        .offset {
                            val origin = menuCoordinates?.takeIf { it.isAttached }?.localToRoot(Offset.Zero)
                                ?: Offset.Zero
                            val x = pressX - origin.x
                            val top = selectedTop - origin.y
                            val bottom = selectedBottom - origin.y
                            // Above: the bubble's bottom sits one gap above the row's top. Below:
                            // its top sits one gap under the row's bottom. Both values are then
                            // clamped into the box.
                            val y = if (showAbove) {
                                (top - bubbleHeightPx - bubbleGapPx).roundToInt()
                            } else {
                                (bottom + bubbleGapPx).roundToInt()
                            }
                            IntOffset(
                                (x - bubbleWidthPx / 2f).roundToInt().coerceIn(0, maxX),
                                y.coerceIn(0, maxY),
                            )
                        }
                        .graphicsLayer { clip = false },
                    {
                        // Plays from the selected line: seeks to its start time, closes the menu
                        // and reports ClickPlay.
                        onSeek(item.start)
                        viewModel.dismissMenu()
                        EventReporter.reportSubtitleAction(SubtitleAction.ClickPlay, audioId, PageScene.Second)
                    },
                    {
                        // Shares the selected line: reports ClickShare, closes the menu and opens
                        // the selection page preselected with this row's index and start time.
                        EventReporter.reportSubtitleAction(SubtitleAction.ClickShare, audioId, PageScene.Second)
                        viewModel.dismissMenu()
                        Navigator.navigate(BaseActivity.currentActivity(),
                            ComposeLpWrap(
                                TelreLorSelectLp(listOf(selectedIndex), listOf(item.start))
                            )
                        )
                    },
                    arrowRotation,
                )
            }
        }
    }
}

@Composable
fun SubtitleRow(
    item: SubtitleObj,
    isPlaying: Boolean,
    isShare: Boolean = false,
    showSpeaker: Boolean,
    animateColor: Boolean = true,
    rowModifier: Modifier = Modifier,
) {
    // Colour priority is share highlight first, then the playing line, then the secondary colour
    // for all other lines.
    var textColor = colorResource(
        if (isShare) R.color.text_primary else if (isPlaying) R.color.subtitle_playing else R.color.text_secondary
    )
    // With animation on, colour changes fade in. With it off, the colour switches in the same
    // frame.
    if (animateColor) {
        val animatedColor by animateColorAsState(textColor, label = "subtitleRowTextColor")
        textColor = animatedColor
    }
    // The highlight clip, background and inner padding are added after the caller's modifier. The
    // caller's padding and gesture handling therefore sit outside the rounded background.
    val containerModifier = if (isShare) {
        rowModifier
            .clip(RoundedCornerShape(18.dp))
            .background(colorResource(R.color.subtitle_share_bg))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    } else {
        rowModifier
    }
    Column(
        modifier = containerModifier,
        verticalArrangement = Arrangement.Center,
    ) {
        if (showSpeaker) {
            Text(
                text = item.speakerName ?: "",
                modifier = Modifier.padding(bottom = 4.dp),
                color = textColor,
                style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight(500), lineHeight = 14.sp),
            )
        }
        // English rows show the English text over the Chinese text, both in the English style.
        // Other rows show only the Chinese line, in the larger style.
        if (item.isEn()) {
            Text(
                text = item.textEn ?: "",
                modifier = Modifier.padding(bottom = 12.dp),
                color = textColor,
                style = englishTextStyle,
            )
        }
        Text(
            text = item.textCn,
            color = textColor,
            style = if (item.isEn()) englishTextStyle else chineseTextStyle
        )
    }
}

@Composable
private fun FloatingPlayer(
    containerSize: IntSize,
    onClose: () -> Unit,
    onBackHome: () -> Unit,
) {
    val density = LocalDensity.current
    // Width matches the drawn 154dp. The 70dp value is used only for the initial vertical
    // centring; the drawn 64dp height is used for clamping after a drag.
    val playerWidthPx = with(density) { 154.dp.roundToPx() }
    val halfPlayerHeightPx = with(density) { 70.dp.roundToPx() }.toFloat()
    val playerHeightPx = with(density) { 64.dp.roundToPx() }.toFloat()
    // Starts docked at the right edge and roughly centred vertically. The remember has no keys, so
    // later changes to containerSize don't move the player.
    val offsetX = remember { Animatable((containerSize.width - playerWidthPx).toFloat()) }
    val offsetY = remember { Animatable(containerSize.height / 2f - halfPlayerHeightPx) }
    val scope = rememberCoroutineScope()
    // Docked left when the player's centre is left of the container's centre. Example: with a
    // width of 1080 and a player of 462 px, offsetX 200 gives a centre of 431, which is less than
    // 540, so it is docked left.
    val dockedLeft by remember {
        derivedStateOf { offsetX.value + playerWidthPx / 2 < containerSize.width / 2 }
    }
    val shape = if (dockedLeft) {
        RoundedCornerShape(topEnd = 40.dp, bottomEnd = 40.dp)
    } else {
        RoundedCornerShape(topStart = 40.dp, bottomStart = 40.dp)
    }
    Row(
        modifier = Modifier
            .offset { IntOffset(offsetX.value.roundToInt(), offsetY.value.roundToInt()) }
            .pointerInput(Unit) {
                // During a drag both axes follow the finger with no bounds. On release X animates
                // to the nearer edge, and Y is clamped into [0, height − player height].
                detectDragGestures(
                    onDragEnd = {
                        // Snap to the nearer screen edge.
                        val targetX = if (dockedLeft) 0f else (containerSize.width - playerWidthPx).toFloat()
                        scope.launch {
                            // The inner launch lets the X and Y animations run at the same time
                            // instead of one after the other.
                            launch { offsetX.animateTo(targetX) }
                            offsetY.animateTo(
                                offsetY.value.coerceIn(0f, maxOf(0f, containerSize.height - playerHeightPx))
                            )
                        }
                    },
                ) { change, dragAmount ->
                    change.consume()
                    // A coroutine is launched for each drag event because snapTo is a suspend
                    // function and the drag callback is not.
                    scope.launch {
                        offsetX.snapTo(offsetX.value + dragAmount.x)
                        offsetY.snapTo(offsetY.value + dragAmount.y)
                    }
                }
            }
            .shadow(8.dp, shape)
            .size(154.dp, 64.dp)
            .background(colorResource(R.color.float_player_bg))
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The order is mirrored so the close button sits at the docked screen edge and the play
        // button faces the centre of the screen.
        if (dockedLeft) {
            CloseButton(onClick = onClose)
            Spacer(modifier = Modifier.width(16.dp))
            BackHomeButton(onClick = onBackHome)
            Spacer(modifier = Modifier.width(16.dp))
            PlayPlaceholder()
        } else {
            PlayPlaceholder()
            Spacer(modifier = Modifier.width(16.dp))
            BackHomeButton(onClick = onBackHome)
            Spacer(modifier = Modifier.width(16.dp))
            CloseButton(onClick = onClose)
        }
    }
}

@Composable
private fun BackHomeButton(
    onClick: () -> Unit,
) {
    // Clickable with no ripple indication; the icon's 24dp size is also its touch area.
    Icon(
        painter = painterResource(R.drawable.ic_back_home),
        contentDescription = "Close",
        modifier = Modifier
            .size(24.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        tint = colorResource(R.color.float_button_tint),
    )
}

@Composable
private fun CloseButton(
    onClick: () -> Unit,
) {
    // Same no-ripple click handling as the back-home button, at 26dp.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier
            .size(26.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        tint = colorResource(R.color.float_button_tint),
    )
}

@Composable
fun GlobalFloatingPlayer() {
    val context = LocalContext.current
    val inPreview = LocalInspectionMode.current
    // Visibility comes from FloatingPlayerState. Previews always show the player, whatever the
    // flow says.
    val floatingVisible by FloatingPlayerState.visible.collectFlowWithLifecycleForPreview()
    val showPlayer = floatingVisible || inPreview
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        if (showPlayer) {
            // The container size in pixels comes from the box constraints. FloatingPlayer uses it
            // for docking, its starting position and clamping.
            FloatingPlayer(
                containerSize = IntSize(constraints.maxWidth, constraints.maxHeight),
                onClose = {
                    if (!inPreview) {
                        // Hides the player outside previews. The close click is reported with code
                        // 2 in both cases.
                        FloatingPlayerState.hide()
                    }
                    EventReporter.reportFloatingPlayerClick(2)
                },
                onBackHome = {
                    if (!inPreview) {
                        // Returning home ends floating mode through HomeAct, except in previews.
                        HomeAct.stopFloating(context)
                    }
                },
            )
        }
    }
}

/**
 * Seeks to the line's start, [delta], measured over the whole program. Nothing happens when there is no
 * snapshot.
 */
private fun seekPlayback(
    playbackState: State<PlaybackSnapshot?>,
    delta: Long,
) {
    // Without a snapshot, neither the resume call nor the seek happens.
    val currentItem = playbackState.value ?: return
    val player = LfExoPlayerManager.instance()
    // Playback resumes first when paused, so a seek from the row menu also starts playing from
    // that point.
    if (!player.isPlayerPlaying) {
        player.resumePlayback()
    }
    // The value is used directly as positionMs; from the row menu it is the selected line's start
    // time.
    player.seekToPosition(positionMs = delta)
}
