/*
 * Builds a Compose screen where the user picks sentences from the playing program's subtitles and
 * turns them into a share image, plus helpers that write such an image into the device gallery.
 * TelreLorSelectScreen resolves the view model and a player snapshot, then hands both to
 * TelreLorSelectScreenContent. That composable wires selection, back handling and a share flow
 * driven by the view model's shareState: Loading shows an overlay, Success opens
 * TelreLorImageSheet, and Error shows a toast and resets. TelreLorSelectSession is told when the
 * screen enters and leaves composition, when a selection exists, and when the playing program
 * changes. saveShareImageToGallery decodes an image file on the IO dispatcher and passes the
 * bitmap to saveBitmapToGallery, which uses a pending MediaStore entry on API 29+ and the older
 * insertImage call below that.
 */
package app.telrelor

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.SubtitleObj
import app.ui.UiFactory
import app.lifecycle.fragment.ToastUtil
import java.io.File
import app.api.ClickEvent
import app.api.Page as PageLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The two parameters only feed the view model factory. The sentences that are listed and selected
 * come from the player's snapshot, not from the subtitles parameter.
 */
@Composable
fun TelreLorSelectScreen(
    subtitles: List<SubtitleObj>,
    selectedSubtitles: List<SubtitleObj>,
) {
    // Keyed on both lists, so a new factory object is built when either list changes. viewModel()
    // still returns any instance already held by the store owner, so a factory is used only when
    // the first instance is created.
    val factory = remember(subtitles, selectedSubtitles) {
        SubtitleSelectViewModelFactory(subtitles, selectedSubtitles)
    }
    val viewModel: SubtitleSelectViewModel = viewModel(factory = factory)
    val isPreview = LocalInspectionMode.current

    // In inspection mode the player singleton is never touched. player is then null, and every
    // value derived from it below falls back to null or an empty list.
    val player = remember(isPreview) {
        if (isPreview) null else LfExoPlayerManager.getInstance()
    }
    // Captured once per player instance. Later snapshots do not recompose this screen, so
    // programId, the names and the listed sentences stay as they were at first composition.
    val snapshot = remember(player) { player?.lastSnapshot }

    // 播放的节目切换时通知
    LaunchedEffect(player, isPreview) {
        if (isPreview) return@LaunchedEffect
        val manager = player ?: return@LaunchedEffect
        // Seeded from the current snapshot, so a first emission for the same program does not
        // count as a change. A null seed means the first non-null snapshot only records its id.
        var lastProgramId: Long? = manager.lastSnapshot?.programId
        // Each emission rereads lastSnapshot instead of using the emitted value. Emissions while
        // it is null are skipped and leave lastProgramId unchanged.
        manager.snapshotFlow.collect {
            val current = manager.lastSnapshot ?: return@collect
            val programId = current.programId
            // Example: ids 5, 5, 7 notify the session once, at the switch from 5 to 7.
            if (lastProgramId != null && lastProgramId != programId) {
                TelreLorSelectSession.onProgramChanged()
            }
            lastProgramId = programId
        }
    }

    // An empty list here yields an empty LazyColumn, and the auto-scroll effect returns early.
    val currentSubtitles = snapshot?.sentences ?: emptyList()

    // canNavigateBack is a lambda so that it reads the player's live snapshot at press time,
    // unlike the snapshot captured above.
    TelreLorSelectScreenContent(
        viewModel,
        snapshot,
        currentSubtitles,
    ) { !player?.lastSnapshot?.sentences.isNullOrEmpty() }
}

/**
 * Draws the hint, the selectable list and the bottom sheet in one Box, then adds the result sheet
 * after that Box when an image path exists. Selection indices always refer to positions in
 * subtitles.
 */
@Composable
fun TelreLorSelectScreenContent(
    viewModel: SubtitleSelectViewModel,
    snapshot: LfExoPlayerManager.PlaybackSnapshot?,
    subtitles: List<SubtitleObj>,
    canNavigateBack: () -> Boolean,
) {
    TelreLorStatusBar()

    // Pushes the list into the view model each time a different list instance arrives, keeping the
    // view model's indices aligned with what the LazyColumn shows.
    LaunchedEffect(subtitles) {
        viewModel.setSubtitles(subtitles)
    }

    // Keyed on Unit, so onScreenShown and onScreenDisposed each run once per stay in composition,
    // always as a pair.
    DisposableEffect(Unit) {
        TelreLorSelectSession.onScreenShown()
        onDispose {
            TelreLorSelectSession.onScreenDisposed()
        }
    }

    val selectedIndices by viewModel.selectedIndexFlow.collectFlowWithLifecycleForPreview()
    val shareState by viewModel.shareState.collectFlowWithLifecycleForPreview()

    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current

    // 有播放内容时正常返回，否则回到首页
    val handleBackPress: () -> Unit = {
        if (canNavigateBack()) {
            // The dispatcher may be null, and then the press does nothing. If no sentences exist
            // in the live snapshot, the other branch launches the home activity instead of
            // popping.
            dispatcher?.onBackPressed()
        } else {
            HomeAct.launch(context)
        }
    }

    LaunchedEffect(selectedIndices) {
        // Runs again whenever the set changes, so the session tracks whether at least one sentence
        // is currently selected.
        TelreLorSelectSession.setHasSelection(selectedIndices.isNotEmpty())
    }

    // 生成失败：提示后重置状态
    LaunchedEffect(shareState, isPreview) {
        // Only the Error state goes on. In preview no toast is shown, but cancelShareRequest still
        // runs as the reset.
        val error = shareState as? ShareUiState.Error ?: return@LaunchedEffect
        if (!isPreview) {
            ToastUtil.show(UiFactory.errorToastText(error.message))
        }
        viewModel.cancelShareRequest()
    }

    // 生成图片中拦截返回键，取消生成
    BackHandler(enabled = !isPreview && shareState is ShareUiState.Loading) {
        viewModel.cancelShareRequest()
    }

    // Non-null only in the Success state. It gates the result sheet drawn at the end of this
    // composable.
    val imagePath = (shareState as? ShareUiState.Success)?.path

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.card_bg_color))
            .statusBarsPadding()
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            TelreLorSelectHintTitle()

            // 选中/取消，触碰上限提示（最多 10 段）
            val onSelectionChanged: (Int) -> Unit = { index ->
                viewModel.toggleSelection(index, isPreview) {
                    // The trailing lambda only shows the limit toast; the view model decides when
                    // to invoke it.
                    ToastUtil.show(UiFactory.normalToastText("最多可选10段文字分享哦"))
                }
            }
            TelreLorSelectListWithTopFade(
                viewModel = viewModel,
                subtitles = subtitles,
                selectedIndices = selectedIndices,
                isPreview = isPreview,
                onSelectionChanged = onSelectionChanged,
            )

            // onClose shares handleBackPress with the result sheet, so closing follows the same
            // rule as a successful share.
            TelreLorSelectBottomSheet(
                onClose = { handleBackPress() },
                onShareImage = {
                    ClickReporter.sentenceShareClick(
                        ClickEvent.ClickShareImgBtn,
                        snapshot?.programId ?: -1L,
                        PageLevel.Second,
                    )
                    if (!isPreview) {
                        // The click is reported before this check, so it is also reported in
                        // preview and with an empty selection. -1L is sent as the program id when
                        // there is no snapshot.
                        if (selectedIndices.isEmpty()) {
                            ToastUtil.show(UiFactory.normalToastText("请先选择要分享的段落"))
                        } else {
                            // Sorted, so the image lists sentences in list order whatever order
                            // they were tapped in, e.g. taps on 7, 2, 4 send [2, 4, 7].
                            viewModel.requestShareImage(snapshot, subtitles, selectedIndices.sorted())
                        }
                    }
                },
            )
        }

        // 生成图片中遮罩
        if (shareState is ShareUiState.Loading) {
            // Drawn after the Column inside the same Box, so the loading animation sits above the
            // list and the bottom sheet.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                RiveShareLoading()
            }
        }
    }

    // 结果弹窗（生成后弹出，展示图片 + 微信分享/保存本地）
    if (!isPreview && imagePath != null) {
        // Receives the program and album names from the captured snapshot and uses -1L when there
        // is no program id. Dismissing only resets the share state. A callback with shared true
        // resets it and then leaves through handleBackPress, while false keeps the screen open.
        TelreLorImageSheet(
            imagePath,
            snapshot?.programName,
            snapshot?.albumName,
            { viewModel.cancelShareRequest() },
            PageLevel.Second,
            snapshot?.programId ?: -1L,
            false,
        ) { shared ->
            if (shared) {
                viewModel.cancelShareRequest()
                handleBackPress()
            }
        }
    }
}

/**
 * 微信分享/保存本地弹窗内容
 * - 标题「图片分享至」与关闭按钮
 * - 横向三个按钮：微信好友、朋友圈、保存本地
 */
@Composable
fun TelreLorImageActionsSheetContent(
    onClose: () -> Unit,
    onWeChatSession: () -> Unit,
    onWeChatTimeline: () -> Unit,
    onSaveLocal: () -> Unit,
) {
    // The fixed 186 dp height is applied before navigationBarsPadding, so the bar inset is taken
    // out of those 186 dp and leaves less room for the content on devices with a tall inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(186.dp)
            .navigationBarsPadding()
            .padding(top = 8.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 标题
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        ) {
            Text(
                text = "图片分享至",
                modifier = Modifier.align(Alignment.Center),
                color = colorResource(id = R.color.text_color),
                fontSize = 16.sp,
                fontWeight = FontWeight(500),
                lineHeight = 24.sp,
            )
            // Remembered, so the clickable without indication keeps one interaction source across
            // recompositions.
            val interactionSource = remember { MutableInteractionSource() }
            Icon(
                painter = painterResource(id = R.drawable.ic_close),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(24.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClose,
                    ),
                tint = colorResource(id = R.color.text_secondary_color),
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The Row uses its default start arrangement. The three items, each at least 72 dp wide
        // with fixed 40 dp gaps, are packed from the left after 8 dp of padding and do not spread
        // across extra width. The first item turns its circle background off.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
        ) {
            // 微信好友
            TelreLorChannelItem(
                iconRes = R.drawable.ic_share_wx_friend,
                label = "微信好友",
                onClick = onWeChatSession,
                showCircleBackground = false,
            )
            Spacer(modifier = Modifier.width(40.dp))
            // 朋友圈
            TelreLorChannelItem(
                iconRes = R.drawable.ic_share_wx_timeline,
                label = "朋友圈",
                onClick = onWeChatTimeline,
            )
            Spacer(modifier = Modifier.width(40.dp))
            // 保存本地
            TelreLorChannelItem(
                iconRes = R.drawable.ic_share_save_local,
                label = "保存本地",
                onClick = onSaveLocal,
            )
        }
    }
}

/** 分享渠道按钮：iconRes = drawable 资源，label = 底部文字，showCircleBackground = 图标是否带圆形底 */
@Composable
private fun TelreLorChannelItem(
    @DrawableRes iconRes: Int,
    label: String,
    onClick: () -> Unit,
    showCircleBackground: Boolean = true,
) {
    // Keyed on label, so an item whose label changes gets a fresh interaction source.
    val interactionSource = remember(label) { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .widthIn(min = 72.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With the circle, a 24 dp icon sits inside a 48 dp disc. Without it, the icon itself is
        // drawn at 48 dp, so both variants take the same space. Color.Unspecified keeps the
        // drawable's own colours.
        if (showCircleBackground) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(colorResource(id = R.color.icon_circle_bg_color), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(id = iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.Unspecified,
                )
            }
        } else {
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = Color.Unspecified,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = label,
            color = colorResource(id = R.color.text_secondary_color),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
    }
}

@Composable
private fun TelreLorSelectBottomSheet(
    onClose: () -> Unit,
    onShareImage: () -> Unit,
) {
    // Two sources, so the close icon and the share column keep separate interaction state while
    // neither draws an indication.
    val shareInteractionSource = remember { MutableInteractionSource() }
    val closeInteractionSource = remember { MutableInteractionSource() }
    // The shadow uses the same top-rounded shape as the Surface, so the shadow follows its corners
    // rather than a rectangle.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(8.dp, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = colorResource(id = R.color.sheet_bg_color),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(top = 16.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 标题栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                Text(
                    text = "分享所选段落",
                    modifier = Modifier.align(Alignment.Center),
                    color = colorResource(id = R.color.text_color),
                    fontSize = 16.sp,
                    fontWeight = FontWeight(500),
                    lineHeight = 24.sp,
                )
                Icon(
                    painter = painterResource(id = R.drawable.ic_close),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(24.dp)
                        .clickable(
                            interactionSource = closeInteractionSource,
                            indication = null,
                            onClick = onClose,
                        ),
                    tint = colorResource(id = R.color.text_secondary_color),
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
            // 分享图片
            Column(
                modifier = Modifier.clickable(
                    interactionSource = shareInteractionSource,
                    indication = null,
                    onClick = onShareImage,
                ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(colorResource(id = R.color.icon_circle_bg_color), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_share_image),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color.Unspecified,
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "分享图片",
                    color = colorResource(id = R.color.text_secondary_color),
                    fontSize = 14.sp,
                    fontWeight = FontWeight(400),
                    lineHeight = 20.sp,
                )
            }
        }
    }
}

@Composable
private fun TelreLorSelectHintTitle() {
    Text(
        text = "点击选择想要分享的段落文本",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 20.dp),
        color = colorResource(id = R.color.text_color),
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp,
    )
}

/**
 * Used both as the height of the top gradient overlay and, negated, as the auto-scroll offset, so
 * an item scrolled into view lands below the fade.
 */
private val fadeHeight: Dp = 150.dp

/**
 * The ColumnScope receiver allows weight(1f), so the list takes all the height left between the
 * hint title and the bottom sheet.
 */
@Composable
private fun ColumnScope.TelreLorSelectListWithTopFade(
    viewModel: SubtitleSelectViewModel,
    subtitles: List<SubtitleObj>,
    selectedIndices: Set<Int>,
    isPreview: Boolean,
    onSelectionChanged: (Int) -> Unit,
) {
    val listState = rememberLazyListState()

    // 是否已滚动到首个选中项（每个 ViewModel 只滚动一次）
    var hasScrolledToSelection by remember(viewModel) { mutableStateOf(false) }
    // 列表是否已完成布局
    var isListLaidOut by remember { mutableStateOf(false) }
    // Read on every recomposition and used as a key of the scroll effect, so a change in its
    // answer restarts the effect.
    val shouldScroll = viewModel.shouldScrollToSelection()
    val density = LocalDensity.current
    // 目标项滚动后留出顶部渐变区域
    val scrollOffset = remember(density) { with(density) { (-fadeHeight).roundToPx() } }

    // Restarts when any key changes, but scrolls at most once per view model because
    // hasScrolledToSelection is remembered under viewModel. The first layout pass flips
    // isListLaidOut and so relaunches this effect.
    LaunchedEffect(subtitles, selectedIndices, shouldScroll, isListLaidOut) {
        if (!shouldScroll || hasScrolledToSelection || !isListLaidOut || subtitles.isEmpty() || selectedIndices.isEmpty()) {
            return@LaunchedEffect
        }
        // firstOrNull takes the first index in the set's iteration order, which need not be the
        // smallest.
        val firstSelected = selectedIndices.firstOrNull() ?: return@LaunchedEffect
        // Guards an index that no longer fits the list: with 12 sentences, 15 becomes 11 and a
        // negative value becomes 0.
        val targetIndex = firstSelected.coerceIn(0, subtitles.lastIndex)
        // 等待两帧，确保列表测量完成
        repeat(2) {
            withFrameNanos { }
        }
        // The negative offset asks for the item to sit fadeHeight below the list top, e.g. 150 dp
        // at density 2.0 gives -300 px.
        listState.scrollToItem(targetIndex, scrollOffset)
        hasScrolledToSelection = true
    }

    // 列表内容（顶部渐变遮罩叠加到最上层）
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
    ) {
        // onGloballyPositioned fires after every layout, but only its first call changes
        // isListLaidOut; later writes of the same value do not restart the effect.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { isListLaidOut = true },
            state = listState,
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Each item is keyed by its start value, and LazyColumn requires keys to be unique, so
            // start values must differ within one list.
            itemsIndexed(
                items = subtitles,
                key = { _, item -> item.start },
            ) { index, subtitle ->
                val interactionSource = remember(subtitle.start) { MutableInteractionSource() }
                // Selection is looked up by position, not by key, matching the indices held by the
                // view model.
                val isSelected = selectedIndices.contains(index)
                SubtitleRow(
                    subtitle,
                    false,
                    isSelected,
                    true,
                    false,
                    Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                        ) { onSelectionChanged(index) }
                        .padding(horizontal = 26.dp, vertical = 8.dp),
                )
            }
        }
        // Drawn after the LazyColumn in the same Box, so it covers the top fadeHeight of the list,
        // fading from the background colour to transparent. It has no click handler and takes no
        // touches.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .height(fadeHeight)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(colorResource(id = R.color.card_bg_color), Color.Transparent)
                    )
                )
        )
    }
}

/** 下载分享图片并保存到系统相册，失败返回 null */
suspend fun saveShareImageToGallery(context: Context, imagePath: String): Uri? = withContext(Dispatchers.IO) {
    // runCatching turns any exception from decoding or saving into null, the same result an
    // undecodable file gives.
    runCatching {
        val file = File(imagePath)
        // decodeFile returns null for a missing or undecodable file, and the gallery is then not
        // touched.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        if (bitmap == null) {
            null
        } else {
            // finally recycles the bitmap whether saving returns or throws; nothing uses it after
            // this block.
            try {
                saveBitmapToGallery(context, bitmap)
            } finally {
                bitmap.recycle()
            }
        }
    }.getOrNull()
}

/**
 * Returns the content Uri of the new gallery entry, or null on any failure. It does blocking I/O,
 * and the only caller here runs it on the IO dispatcher.
 */
private fun saveBitmapToGallery(context: Context, bitmap: Bitmap): Uri? {
    val resolver = context.contentResolver
    // API 29+ path: a MediaStore insert under the Pictures directory, using the scoped storage
    // rules of those releases.
    if (Build.VERSION.SDK_INT >= 29) {
        // The current time in milliseconds keeps names distinct for saves made in different
        // milliseconds.
        val displayName = "subtitle_share_" + System.currentTimeMillis() + ".png"
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        // IS_PENDING 1 keeps the entry hidden from other apps until its bytes are written and the
        // flag is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        // compress returns false when encoding fails, and a null stream is also treated as failure
        // through ?: false.
        val saved = try {
            resolver.openOutputStream(uri)?.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            } ?: false
        } catch (e: Exception) {
            // Both failure branches delete the row they created, so no empty or partial entry
            // stays in the gallery.
            resolver.delete(uri, null, null)
            return null
        }
        if (!saved) {
            resolver.delete(uri, null, null)
            return null
        }
        // After the clear, the update carries only IS_PENDING 0, which publishes the finished
        // image without rewriting the other columns.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return uri
    }
    // Pre-29 path: insertImage writes the bitmap itself and returns a content URL string, or null
    // on failure. The title has no extension and the description is null.
    @Suppress("DEPRECATION")
    val url = MediaStore.Images.Media.insertImage(
        resolver,
        bitmap,
        "subtitle_share_" + System.currentTimeMillis(),
        null,
    ) ?: return null
    return Uri.parse(url)
}
