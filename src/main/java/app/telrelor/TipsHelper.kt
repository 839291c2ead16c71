/*
 * Keeps app-wide tip state in state flows and shows tip popups anchored to views. startRetryJob
 * fills tipsMapFlow from AppApi.fetchConfig, and showTipIfAllowed and showFinishGuideTip check the
 * hide flag, saved hint data and per-kind flags before calling showTipPopup. showTipPopup measures
 * a bubble, waits until the anchor is attached and laid out, then places a non-touchable
 * PopupWindow above or below it. The popup closes on the first HomeAct.closeTipsFlow emission or
 * after five seconds, and consumeTip then updates the map and reports the tip. The per-kind flags
 * last as long as this object, so a guarded kind shows at most once per process.
 */
package app.telrelor

import app.lifecycle.fragment.appContext
import app.lifecycle.fragment.launchContext
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.launchInViewLifecycleScope
import app.res.AppColors
import com.cynolin.laifufm.R
import app.ui.TipKind
import com.cynolin.laifufm.api.AppApi
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.util.ChannelTagsConfig
import com.cynolin.laifufm.util.HintContex
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.PlaceHoldersConfig
import com.cynolin.laifufm.util.TipsItem
import com.github.dravedor.utils.ui.BaseFragment
import com.github.dravedor.utils.ui.exceptionHandler
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// ============================================================
// region 1. Tips
// ============================================================
object TipsHelper {

    /**
     * Tip configuration keyed by TipKind.str. startRetryJob and consumeTip replace the whole map
     * rather than changing it in place.
     */
    val tipsMapFlow = MutableStateFlow<Map<String, TipsItem>>(HashMap())
    val placeHoldersFlow = MutableStateFlow(PlaceHoldersConfig())
    /**
     * Count of quick successive clicks kept by recordClick. It starts at 0, and a pause resets it
     * to 0 rather than 1.
     */
    val clickCountFlow = MutableStateFlow(0)
    val channelTagsFlow = MutableStateFlow(ChannelTagsConfig())
    val hintContextFlow = MutableStateFlow(HintContex())

    /** Index of the tip shown on the channel page; a page change restarts it at 0. */
    val tipIndex = MutableStateFlow(0)

    /** When home was last shown; each change re-runs the host-name display of the cards. */
    val guideFlow = MutableStateFlow(0L)

    fun setHomeShownAt(ms: Long) {
        guideFlow.value = ms
    }

    fun setHintContext(context: HintContex) {
        hintContextFlow.value = context
    }

    fun setPlaceHoldersConfig(config: PlaceHoldersConfig) {
        placeHoldersFlow.value = config
    }

    fun setChannelTagsConfig(config: ChannelTagsConfig) {
        channelTagsFlow.value = config
    }

    // Suspends until the view is attached and laid out, giving up after three seconds.
    private suspend fun awaitViewAttached(anchor: View) {
        // Fast path: an attached view that already has a size needs no listener.
        if (anchor.isAttachedToWindow && anchor.width > 0 && anchor.height > 0) return

        // On timeout, withTimeoutOrNull returns null and this method returns normally. The caller
        // re-checks attachment and size itself.
        withTimeoutOrNull(3_000L) {
            suspendCancellableCoroutine<Unit> { cont ->
                val observer = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // If the view is detached, stop listening and resume at once, so the
                        // caller's re-check can give up instead of waiting out the timeout.
                        if (!anchor.isAttachedToWindow) {
                            anchor.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            cont.resume(Unit) { }
                            return
                        }

                        if (anchor.width > 0 && anchor.height > 0) {
                            anchor.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            cont.resume(Unit) { }
                        }
                    }
                }

                anchor.viewTreeObserver.addOnGlobalLayoutListener(observer)
                // Removes the listener when the wait is cancelled, including by the three-second
                // timeout, so it does not outlive the wait.
                cont.invokeOnCancellation {
                    anchor.viewTreeObserver.removeOnGlobalLayoutListener(observer)
                }
            }
        }
    }

    // Waits for the given number of posts to the view's message queue.
    private suspend fun waitForLayout(anchor: View, cycles: Int) {
        // Each cycle posts a runnable to the view and resumes when it runs, so messages already in
        // the queue run first. A detached view resumes at once.
        repeat(cycles) {
            suspendCancellableCoroutine<Unit> { cont ->
                if (!anchor.isAttachedToWindow) {
                    cont.resume(Unit) { }
                    return@suspendCancellableCoroutine
                }

                anchor.post {
                    cont.resume(Unit) { }
                }
                cont.invokeOnCancellation { }
            }
        }
    }

    fun startRetryJob(scope: CoroutineScope) {
        // The handler is read before launching and is used only for failures that are not
        // cancellation.
        val onError = exceptionHandler
        scope.launch(launchContext()) {
            try {
                tipsMapFlow.value = AppApi.fetchConfig()
            } catch (e: Exception) {
                // If the scope was cancelled, ensureActive rethrows, so cancellation is not passed
                // to onError.
                ensureActive()
                onError(e)
            }
        }
    }

    /**
     * Fallback order: trimmed tips, then trimmed finishGenerateGuideTip, then the default_tip
     * string. A blank value counts as empty.
     */
    private fun resolveTipText(item: TipsItem): String {
        val tipText = item.tips.trim()
        if (tipText.isNotEmpty()) return tipText

        val guideText = item.finishGenerateGuideTip?.trim().orEmpty()
        if (guideText.isNotEmpty()) return guideText

        return appContext.getString(R.string.default_tip)
    }

    /**
     * Time of the previous recordClick in milliseconds. Starting at 0 makes the first click take
     * the reset branch.
     */
    var lastClickTime = 0L

    // Counts clicks that follow each other within ten seconds; a longer pause resets the count.
    fun recordClick() {
        val now = System.currentTimeMillis()
        // Example, starting with count 0: clicks at 0s, 4s and 9s give 0, 1 and 2. A click at 25s
        // then resets the count to 0, because the gap is 16s.
        if (now - lastClickTime < 10_000) {
            clickCountFlow.update { it + 1 }
        } else {
            clickCountFlow.value = 0
        }
        lastClickTime = now
    }

    private suspend fun showTipPopup(
        anchor: View,
        fragment: BaseFragment,
        text: String,
        position: PopupPosition,
        extraMarginDp: Int,
        consumeKind: TipKind?,
    ) {
        val tipView = TextView(anchor.context).apply {
            setTextColorRes(AppColors.TEXT)

            this.text = text
            // The 18dp side is the bottom when pointsUp, where the popup sits above the anchor,
            // and the top otherwise. The other sides get 8dp.
            setPadding(
                dpToPx(8),
                if (position.pointsUp) dpToPx(8) else dpToPx(18),
                dpToPx(8),
                if (position.pointsUp) dpToPx(18) else dpToPx(8),
            )
            background = ArrowDrawable(
                pointsUp = position.pointsUp,
                startOffset = position.startOffset,
                endOffset = position.endOffset,
            )
            maxWidth = dpToPx(300)
            // extraMarginDp margins sit inside the frame, so the measured popup width includes
            // them.
            this.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                marginStart = dpToPx(extraMarginDp)
                marginEnd = dpToPx(extraMarginDp)
            }
        }

        val popupView = FrameLayout(anchor.context).apply {
            addView(tipView)
        }

        // Measured against the screen width at most, with unbounded height, before any waiting.
        // popupWidth and popupHeight therefore include margins and padding.
        val measureWidth = anchor.context.resources.displayMetrics.widthPixels
        popupView.measure(
            View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val popupWidth = popupView.measuredWidth
        val popupHeight = popupView.measuredHeight

        awaitViewAttached(anchor)

        // Re-checked because awaitViewAttached also returns on detach or timeout.
        if (!anchor.isAttachedToWindow || anchor.width <= 0 || anchor.height <= 0) return

        // Two extra queue turns let pending layout settle before positions are read. The check
        // repeats because the view may detach in the meantime.
        waitForLayout(anchor, cycles = 2)
        if (!anchor.isAttachedToWindow || anchor.width <= 0 || anchor.height <= 0) return

        val rootView = anchor.rootView
        val rootLocation = IntArray(2)
        rootView.getLocationInWindow(rootLocation)
        val anchorLocation = IntArray(2)
        anchor.getLocationInWindow(anchorLocation)
        // Anchor position relative to the root view, the same coordinates later passed to
        // showAtLocation.
        val anchorX = anchorLocation[0] - rootLocation[0]
        val anchorY = anchorLocation[1] - rootLocation[1]
        val spacing = dpToPx(extraMarginDp)
        // Falls back to the screen width when the root view has no width yet.
        val rootWidth = rootView.width.takeIf { it > 0 } ?: measureWidth

        // With pointsUp and an endOffset, the point endOffset px in from the popup's right edge
        // lines up with the anchor's center. That point is kept between spacing and popupWidth -
        // spacing. Example: popupWidth 400, spacing 0, endOffset 40 gives textX 360, so rawX is
        // the anchor center minus 360. Otherwise the popup is centered on the anchor.
        val rawX = if (position.pointsUp && position.endOffset != null) {
            val minTextX = spacing
            val maxTextX = popupWidth - spacing
            val textX = (maxTextX - position.endOffset).coerceIn(minTextX, maxTextX)
            anchorX + anchor.width / 2 - textX
        } else {
            anchorX + (anchor.width - popupWidth) / 2
        }

        // Clamps into spacing..rootWidth - popupWidth - spacing, for example 24..656 for rootWidth
        // 1080, popupWidth 400 and spacing 24. When the popup is too wide, maxX is raised to minX
        // so coerceIn does not throw, and the popup sits at spacing.
        val minX = spacing
        val maxX = (rootWidth - popupWidth - spacing).coerceAtLeast(minX)
        val popupX = rawX.coerceIn(minX, maxX)
        // With pointsUp the popup's bottom edge meets the anchor's top; otherwise its top meets
        // the anchor's bottom.
        val popupY = if (position.pointsUp) {
            anchorY - popupHeight
        } else {
            anchorY + anchor.height
        }

        // Neither focusable nor touchable, so the popup takes no input; only the dismiss below
        // removes it.
        val popupWindow = PopupWindow(popupView, popupWidth, popupHeight).apply {
            isFocusable = false
            isTouchable = false
            isOutsideTouchable = false
            elevation = 24f
            if (Build.VERSION.SDK_INT >= 29) {
                setIsClippedToScreen(false)
            }
        }

        // If showAtLocation throws, return without scheduling a dismiss or consuming the tip.
        runCatching { popupWindow.showAtLocation(rootView, 0, popupX, popupY) }
            .onFailure { return }

        // dismiss runs in finally, so it also runs if the view lifecycle scope is cancelled.
        // consumeTip runs only after a close signal or the five-second timeout.
        fragment.launchInViewLifecycleScope {
            try {
                withTimeoutOrNull(5_000L) { HomeAct.closeTipsFlow.first() }
            } finally {
                popupWindow.dismiss()
            }

            consumeKind?.let { consumeTip(it) }
        }
    }

    /**
     * Edits a copy of the map and publishes it in one assignment. VA saves today's date, so
     * showTipIfAllowed skips VA for the rest of the day. It then decrements remain, or sets type 0
     * when remain is null. Other kinds found in the map get type 0, and kinds missing from the map
     * are left alone.
     */
    suspend fun consumeTip(kind: TipKind) {
        val tipsMap = tipsMapFlow.value.toMutableMap()
        if (kind == TipKind.VA) {
            val today = todayDateString()
            LocalData.updateSaveHint { vaDate = today }
            val item = tipsMap[kind.str]!!
            val remain = item.remain
            tipsMap[kind.str] = if (remain == null) item.copy(type = 0) else item.copy(remain = remain - 1)
        } else {
            tipsMap[kind.str]?.let { tipsMap[kind.str] = it.copy(type = 0) }
        }
        tipsMapFlow.value = tipsMap


        // CoffeeCustom is reported through AppApi only once the count raised in showTipIfAllowed
        // reaches 3. Earlier shows only update the local map.
        if (kind == TipKind.CoffeeCustom && LocalData.saveHintFlow.value.coffeeShowCount < 3) {
            return
        }

        // A reporting failure is ignored; the local map is already updated.
        runCatching { AppApi.reportTip(kind) }
    }

    /**
     * One flag per guarded kind, set the first time it passes. Nothing in this object resets these
     * flags.
     */
    private var deepDiveShown = false
    private var translateShown = false
    private var exploreShown = false
    private var setTimeShown = false
    private var showNotesShown = false
    private var customHostShown = false
    private var albumSeqShown = false
    private var laterListenShown = false
    private var coffeeShown = false
    private var muteTipShown = false


    suspend fun showTipIfAllowed(
        anchor: View,
        kind: TipKind,
        fragment: BaseFragment,
        position: PopupPosition,
        extraMarginDp: Int = 0,
    ) {
        // Checks run in this order: the global hide flag, VA once per day, a present item with
        // isShow, then the per-kind flag. A flag is set before the delay and the popup, so a tip
        // later dropped for a detached anchor still counts as shown.
        if (HomeAct.hideTipsFlow.value) return

        if (kind == TipKind.VA) {
            val today = todayDateString()
            if (today == LocalData.saveHintFlow.value.vaDate) return
        }

        val item = tipsMapFlow.value[kind.str]
        if (item == null || !item.isShow()) return

        if (kind == TipKind.DEEP_DIVE) {
            if (deepDiveShown) return
            deepDiveShown = true
        }

        if (kind == TipKind.TRANSLATE) {
            if (translateShown) return
            translateShown = true
        }
        if (kind == TipKind.EXPLORE) {
            if (exploreShown) return
            exploreShown = true
        }
        if (kind == TipKind.SETTIME) {
            if (setTimeShown) return
            setTimeShown = true
        }
        if (kind == TipKind.SHOWNOTES_TIP) {
            if (showNotesShown) return
            showNotesShown = true
        }
        if (kind == TipKind.CUSTOM_HOST) {
            if (customHostShown) return
            customHostShown = true
        }
        if (kind == TipKind.ALBUM_SEQ) {
            if (albumSeqShown) return
            albumSeqShown = true
        }
        if (kind == TipKind.LATER_LISTEN) {
            if (laterListenShown) return
            laterListenShown = true
        }
        if (kind == TipKind.CoffeeCustom) {
            if (coffeeShown) return
            // The saved count rises at most once per process, because coffeeShown guards it.
            LocalData.updateSaveHint { coffeeShowCount = coffeeShowCount + 1 }
            coffeeShown = true
        }
        if (kind == TipKind.MuteTip) {
            if (muteTipShown) return
            muteTipShown = true
        }

        // The flags are already set, so a second call during this delay is rejected.
        delay(1_000)

        // Shows item.tips as it is, without resolveTipText's fallbacks. Passing kind makes the
        // popup call consumeTip after it closes.
        showTipPopup(anchor, fragment, item.tips, position, extraMarginDp, kind)
    }

    suspend fun showFinishGuideTip(
        anchor: View,
        fragment: BaseFragment,
        position: PopupPosition,
        extraMarginDp: Int,
        force: Boolean,
    ) {
        if (HomeAct.hideTipsFlow.value) return

        // force skips the saved once-only flag. It then neither sets the flag nor consumes the
        // tip, since consumeKind is null.
        if (!force && LocalData.saveHintFlow.value.finishGenerateGuideTipShown) return

        val kind = TipKind.FinishGenerateGuideTip
        // Missing or hidden config falls back to a type-1 item with empty tips, so the text comes
        // from resolveTipText's later fallbacks.
        val item = tipsMapFlow.value[kind.str]?.takeIf { it.isShow() }
            ?: TipsItem(type = 1, tips = "")

        delay(220)
        val text = resolveTipText(item)

        // The flag is saved before the popup is shown, so a popup that never appears still counts
        // as shown.
        if (!force) {
            LocalData.updateSaveHint { finishGenerateGuideTipShown = true }
        }

        showTipPopup(anchor, fragment, text, position, extraMarginDp, if (force) null else kind)
    }

    /** Told on the first create: created programs are public until set otherwise. */
    val createPublicTipText = "创建的节目默认公开，可在节目菜单中设为仅自己可见"

    /**
     * Same fallback order as resolveTipText, using startGenerateGuideTip and desc_start_guide_tip.
     * It only reads the map and consumes nothing.
     */
    fun getStartGuideTipText(): String {
        val item = tipsMapFlow.value[TipKind.StartGenerateGuideTip.str]
        return item?.tips?.trim().orEmpty().ifEmpty {
            item?.startGenerateGuideTip?.trim().orEmpty().ifEmpty {
                appContext.getString(R.string.desc_start_guide_tip)
            }
        }
    }

    /**
     * Eight digits, year then month then day, in the default locale. This value is compared with
     * and stored as vaDate.
     */
    fun todayDateString(): String {
        return SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
    }
}
