/*
 * Shows a bottom sheet for sharing or saving a sentence image, with a loading animation and
 * preview helpers, and reports screenshots of the sentence pages to analytics. Each screenshot
 * effect keeps its page in the shared pendingPages map while that page's lifecycle is resumed.
 * Every registered callback fires on a capture, but only the page with the largest id reports, and
 * the shared lastShotTime debounces repeats. SuppressScreenshotReport raises the shared
 * suppressCount to mute all reporting while it is composed. The sheet's actions call the share
 * helper or the gallery saver, report the click and then close the sheet through onDismiss.
 */
package app.telrelor

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynolin.laifufm.R
import app.api.ClickEvent
import app.api.Page
import app.deviceid.WxShareHelper
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.Alignment as RiveAlignment
import app.rive.runtime.kotlin.core.Fit
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.ui.UiFactory.errorToastText
import app.ui.UiFactory.normalToastText
import coil3.compose.AsyncImage
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.util.ShareInfo
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Minimum gap between two reported screenshots. It is compared against lastShotTime, which every
 * page shares, so the window spans pages.
 */
private const val DEBOUNCE_WINDOW_MS = 1500L

// 处于前台的页面 -> 当前句子 id
private val pendingPages = mutableMapOf<Page, () -> Long>()
/**
 * Starts at 0, so the first screenshot always passes the debounce check.
 */
private var lastShotTime: Long = 0L

/**
 * 句子分享：监听系统截屏并上报埋点。
 *
 * 仅当前台页面中 id 最大者为 [fromPage] 时上报；1500ms 内只上报一次；
 * [SuppressScreenshotReport] 生效期间不上报。
 */
@Composable
fun ScreenshotSentenceShareEffect(sentenceId: Long, fromPage: Page) {
    if (LocalInspectionMode.current) return

    // Activity.ScreenCaptureCallback exists only from API 34, so older devices never report
    // screenshots.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return

    // The callback must be registered on an Activity. When no Activity is found in the context
    // wrapper chain, the effect does nothing.
    val activity = LocalContext.current.findActivity() ?: return
    // The effect below is keyed on Unit and never restarts, so the map's lambda reads this state
    // to get the latest sentenceId at screenshot time.
    val currentId by rememberUpdatedState(sentenceId)
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(Unit) {
        val callback = Activity.ScreenCaptureCallback {
            // While any SuppressScreenshotReport is composed, the counter is above zero and every
            // page skips reporting.
            if (suppressCount > 0) return@ScreenCaptureCallback
            // Each composed page has its own callback, and all of them fire on one capture. Only
            // the callback whose page has the largest id among resumed pages goes on, so one
            // capture yields at most one report.
            val topEntry = pendingPages.entries.maxByOrNull { it.key.id } ?: return@ScreenCaptureCallback
            if (topEntry.key != fromPage) return@ScreenCaptureCallback
            val now = System.currentTimeMillis()
            // Example: a report at 10000 ms sets lastShotTime to 10000. A capture at 11200 is
            // skipped because 1200 < 1500. A capture at 11600 is reported because 1600 ≥ 1500.
            if (now - lastShotTime < DEBOUNCE_WINDOW_MS) return@ScreenCaptureCallback
            lastShotTime = now
            // The id comes from the stored lambda, so it is the sentence shown now, not the one
            // shown when the page resumed.
            ClickReporter.sendExposure(ClickEvent.ShotCut, topEntry.value.invoke(), topEntry.key)
        }

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // A resumed page becomes a report candidate, and a paused page stops being one. A
                // page in the background therefore cannot win the largest-id check.
                Lifecycle.Event.ON_RESUME -> pendingPages[fromPage] = { currentId }
                Lifecycle.Event.ON_PAUSE -> pendingPages.remove(fromPage)
                else -> {}
            }
        }

        // Composed into an already resumed owner, the page is registered at once instead of
        // waiting for the next ON_RESUME.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            pendingPages[fromPage] = { currentId }
        }
        lifecycleOwner.lifecycle.addObserver(observer)

        // The main executor runs the callback on the main thread, which is where the map and
        // counters are also changed.
        activity.registerScreenCaptureCallback(activity.mainExecutor, callback)

        // Cleanup undoes all three registrations, so a page that leaves composition can no longer
        // win or report.
        onDispose {
            activity.unregisterScreenCaptureCallback(callback)
            lifecycleOwner.lifecycle.removeObserver(observer)
            pendingPages.remove(fromPage)
        }
    }
}

/**
 * Walks down the ContextWrapper chain to the first Activity. It returns null when the chain ends
 * in a context that is not a wrapper.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Full-screen share sheet for one sentence image. Share actions always close it. The save action
 * closes it only when dismissSheetAfterAction is true, after calling onSaveResult.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TelreLorImageSheet(
    imageUrl: String,
    sentence: String?,
    explanation: String?,
    onDismiss: () -> Unit,
    page: Page,
    sentenceId: Long,
    dismissSheetAfterAction: Boolean = true,
    onSaveResult: ((Boolean) -> Unit)? = null,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The share payload is rebuilt only when the image, sentence or explanation changes.
    val shareInfo = remember(imageUrl, sentence, explanation) {
        createShareInfo(imageUrl, sentence, explanation)
    }

    // 禁止通过下滑隐藏面板
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden },
    )

    // With an empty onDismissRequest and Hidden rejected by confirmValueChange, the sheet relies
    // on onDismiss being called from its content to close.
    ModalBottomSheet(
        onDismissRequest = {},
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = Color.Transparent,
        scrimColor = Color.Black.copy(alpha = 0.45f),
        dragHandle = null,
    ) {
        // Remembered so the same connection survives recomposition of the sheet content.
        val sheetScrollBehavior = remember { ShareSheetScrollBehavior() }
        Column(
            modifier = Modifier
                .nestedScroll(sheetScrollBehavior),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TelreLorImageSheetContent(
                imageUrl = imageUrl,
                onClose = onDismiss,
                onWeChatSession = {
                    WxShareHelper.shareToWeChat(shareInfo, true)
                    ClickReporter.sendExposure(ClickEvent.ClickShareWechat, sentenceId, page)
                    onDismiss()
                },
                onWeChatTimeline = {
                    WxShareHelper.shareToTimeline(shareInfo, true)
                    ClickReporter.sendExposure(ClickEvent.ClickShareFriend, sentenceId, page)
                    onDismiss()
                },
                onSaveLocal = {
                    coroutineScope.launch {
                        // The click is reported before saving, so it is counted even when the save
                        // fails.
                        ClickReporter.sendExposure(ClickEvent.ClickSaveImage, sentenceId, page)
                        // A null Uri means the save failed, and that drives the toast shown and
                        // the flag passed to onSaveResult.
                        val uri = saveShareImageToGallery(context, imageUrl)
                        val saved = uri != null
                        if (saved) {
                            ToastUtil.show(normalToastText("已保存到相册"))
                        } else {
                            ToastUtil.show(errorToastText("保存失败"))
                        }
                        onSaveResult?.invoke(saved)
                        // Dismissing after onSaveResult lets the caller see the result before the
                        // sheet leaves composition.
                        if (dismissSheetAfterAction) onDismiss()
                    }
                }
            )
        }
    }
}

/**
 * 生效期间暂停截屏上报。
 */
@Composable
fun SuppressScreenshotReport() {
    // Increments a shared counter rather than setting a flag, so nested or overlapping suppressors
    // only lift suppression when the last one leaves.
    if (LocalInspectionMode.current) return

    DisposableEffect(Unit) {
        suppressCount++
        onDispose {
            suppressCount--
        }
    }
}

/**
 * Read by every screenshot callback. It is changed only from composition effects.
 */
private var suppressCount = 0

/**
 * Fixed 48dp loading badge hosting a Rive animation in a rounded, tinted frame. The 12dp padding
 * on each side leaves 24dp for the animation.
 */
@Composable
fun RiveShareLoading(modifier: Modifier = Modifier) {
    val paddingPx = with(LocalDensity.current) { 12.dp.roundToPx() }
    // 163 is within 0..255, so coerceIn leaves it unchanged and it becomes the alpha byte of the
    // background colour.
    val backgroundColor = ColorUtils.setAlphaComponent(
        ContextCompat.getColor(LocalContext.current, R.color.share_loading_background),
        163.coerceIn(0, 255),
    )
    // There is no update block, so padding, colour and animation are set once in the factory and
    // later recompositions do not change them.
    AndroidView(
        factory = { context ->
            FrameLayout(context).apply {
                setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                val drawable = background as? GradientDrawable ?: GradientDrawable()
                // mutate keeps the colour and radius change from reaching other drawables that
                // share the same constant state.
                drawable.mutate()
                drawable.setColor(backgroundColor)
                drawable.cornerRadius = asFloat(dpToPx(12))
                background = drawable
                // Clickable, so touches on the badge are consumed and do not reach views beneath
                // it.
                isClickable = true
                val riveView = RiveAnimationView(context)
                riveView.setRiveResource(R.raw.share_loading)
                riveView.fit = Fit.CONTAIN
                riveView.alignment = RiveAlignment.CENTER
                riveView.play()
                addView(
                    riveView,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )
            }
        },
        modifier = modifier.size(48.dp),
    )
}

@Composable
fun TelreLorImageSheetContent(
    imageUrl: String,
    onClose: () -> Unit,
    onWeChatSession: () -> Unit,
    onWeChatTimeline: () -> Unit,
    onSaveLocal: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val scrollState = rememberScrollState()
        // The weight gives the image area all height left after the action panel, and the vertical
        // scroll lets a tall card still be reached.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Caps the card image at the box's max height less 72dp, leaving room for the
            // surrounding padding.
            val maxImageHeight = maxHeight - 72.dp
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val cardShape = RoundedCornerShape(24.dp)
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .shadow(8.dp, cardShape),
                    shape = cardShape,
                    color = colorResource(R.color.share_card_background),
                ) {
                    // FillWidth scales the image to the card width, and the height cap then limits
                    // how tall it can grow.
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = maxImageHeight)
                            .clip(cardShape),
                        contentScale = ContentScale.FillWidth,
                    )
                }
            }
        }
        // Action panel kept outside the scrolling area, so it stays pinned below the image.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            color = colorResource(R.color.share_panel_background),
            shadowElevation = 4.dp,
        ) {
            TelreLorImageActionsSheetContent(onClose, onWeChatSession, onWeChatTimeline, onSaveLocal)
        }
    }
}

/**
 * 预览模式下改用 collectAsState。
 */
@Composable
fun <T> StateFlow<T>.collectFlowWithLifecycleForPreview(): State<T> =
    if (LocalInspectionMode.current) {
        // Inspection mode has no real lifecycle to follow, so a plain collection is used there. At
        // runtime collectAsStateWithLifecycle stops collecting when the lifecycle drops below its
        // minimum state.
        collectAsState()
    } else {
        collectAsStateWithLifecycle()
    }

fun createShareInfo(imageUrl: String, title: String?, description: String?): ShareInfo {
    val safeTitle = title ?: ""
    // A null or blank title falls back to a fixed string. Example: "  " becomes the fallback, and
    // "Hi" is kept.
    val shareTitle = if (safeTitle.isBlank()) "示例电台" else safeTitle
    val shareDescription = description ?: ""
    return ShareInfo(shareTitle, shareDescription, imageUrl, imageUrl, "", imageUrl)
}

/**
 * 消费子布局剩余的滚动与惯性，防止 BottomSheet 拦截滚动手势。
 */
private class ShareSheetScrollBehavior : NestedScrollConnection {
    /**
     * Returning all remaining scroll and fling marks it as consumed. The modal sheet therefore
     * receives nothing from the content's overscroll and does not start dragging.
     */
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset = available
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = available
}
