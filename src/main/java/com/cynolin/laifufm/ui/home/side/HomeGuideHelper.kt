/*
 * Runs a one-time home-screen walkthrough for one recommended program, driven by playback
 * position. It shows a preview dialog, raises the activity's mask over the pager, then collects
 * the home player's snapshot flow and advances a stage counter as the position passes fixed second
 * marks. Each stage may replace onCleanupA with the undo for what it just did. onCleanupB, set
 * once per guide, removes the mask state, the rive view, the collector and both hooks.
 * invokeCleanup runs A then B, and only while a guide is active.
 */
package com.cynolin.laifufm.ui.home.side

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.launchInScope
import app.lifecycle.fragment.recyclerView
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.Fit
import app.ui.UiFactory
import app.ui.binding.CaseCreateBinding
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.home.HomeFragment
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.setDialogSize
import app.dialog.AlertBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.res.AppDrawables
import app.res.AppKeys
import app.res.AppResources
import res.ViewIds
import app.theme.ThemeProvider

/**
 *  programId 11208 的首页播放引导，按播放进度分阶段执行：
 *  - 36s 显示 rive + viewPager 来回拖动
 *  - 42s 遮罩高亮 ivSubOpen 并点击，切换 rive 资源
 *  - 45s 遮罩高亮 ivSpeak2，100ms 后显示 rive，3s 后模拟按下
 *  - 60s 结束引导
 */
object HomeGuideHelper {
    /**
     * Holds the hashCode of the last fragment that got the guide, so each fragment instance starts
     * it at most once; a different fragment with an equal hash would also be skipped.
     */
    private var lastFragHash = 0 // 记录当前页面是否指引过
    private var active = false // 当前是否在指引中

    // 各阶段的清理逻辑
    private val noopUnitA = fun() {}

    /**
     * Undo step for the current stage only; each stage swaps it, and onCleanupB resets it to
     * noopUnitA.
     */
    private var onCleanupA: () -> Unit = noopUnitA
    private val noopUnitB = fun() {}

    /**
     * Full teardown installed by showGuide; it resets both hooks to no-ops and clears active, so a
     * second invokeCleanup returns early.
     */
    private var onCleanupB: () -> Unit = noopUnitB

    /**
     * A runs before B so stage undo steps, such as sending ACTION_UP, happen while the rive view
     * is still attached and before the collector is cancelled.
     */
    fun invokeCleanup() {
        if (!active) return
        onCleanupA()
        onCleanupB()
    }

    fun isActive() = active

    fun onRecommendItem(item: HomeRecommend, frag: HomeFragment, vb: CaseCreateBinding) {
        if (item.programId != 11208L) return
        if (GuestAct.shouldShowMask()) return
        if (lastFragHash == frag.hashCode()) return
        // The fragment is marked before the delayed post, so a second call within the 100 ms
        // window does not schedule the guide twice.
        lastFragHash = frag.hashCode()
        vb.root.postDelayed({ showGuide(frag, vb) }, 100)
    }

    private fun showGuide(frag: HomeFragment, vb: CaseCreateBinding) {
        // Set first so invokeCleanup can tear down from this point on.
        active = true
        showPreviewDialog(frag.requiredActivity)

        val act = frag.requiredActivity as HomeAct
        val mask = act.getMaskView()
        mask.visibility = View.VISIBLE
        val pager2 = vb.viewPager
        // viewPager 的第一个条目
        val seekBar = pager2.recyclerView.layoutManager?.findViewByPosition(0)
        // The returned rect is the area later let through the mask by onGuideTouch.
        val bottomRect = mask.highlightView(seekBar, 20, GAP_DP)
        // seekbar
        val miniSeekBar = seekBar?.findViewById<View>(ViewIds.seek_bar)
        val seekRect = mask.getRectInWindow(miniSeekBar!!)

        mask.setOnTouchListener { _, event ->
            onGuideTouch(seekRect, bottomRect, event)
        }

        val rive = RiveAnimationView(frag.hostContext)
        rive.layoutParams = FrameLayout.LayoutParams(dpToPx(80), dpToPx(80)).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
        // An 80dp view whose top sits 40dp above the highlight's bottom straddles that bottom
        // edge, half above and half below.
        rive.translationY = bottomRect.bottom - asFloat(dpToPx(40))
        rive.visibility = View.GONE
        rive.setRiveResource(AppKeys.guide_swipe, autoplay = false, fit = Fit.FILL)
        mask.addView(rive)
        var stallJob: Job? = null

        // 清理
        onCleanupB = {
            mask.apply {
                visibility = View.GONE
                setOnTouchListener(null)
            }
            active = false
            rive.stop()
            mask.removeView(rive)
            rive.visibility = View.GONE
            stallJob?.cancel()
            stallJob = null
            // 重置回调
            onCleanupA = noopUnitA
            onCleanupB = noopUnitB
        }
        // These locals are shared by the collector, the posted runnables and the cleanup lambdas;
        // stage only ever increases.
        var stage = 0
        var stopped = false
        var showRive = false
        var downDone = false
        var downAt = 0L
        // 按播放进度分阶段引导
        val pm = LfExoPlayerManager.getOrCreate(LfExoPlayerManager.PlayerScene.HomeFrag)
        val playFlow = pm.snapshotFlow
        stallJob = frag.viewLifecycleOwner.lifecycleScope.launch {
            playFlow.collect { state ->
                val cur = state.positionMs / 1000
                // Only the first matching branch runs per emission, so a first snapshot at 50 s
                // still walks through stages 1, 2 and 3 on three successive emissions.
                if (stage <= 0 && cur >= 36) {// 展示rive
                    stage = 1
                    rive.visibility = View.VISIBLE
                    rive.play()
                    // viewPager 来回拖动
                    runPeekAnimation(pager2, mask)
                    // 下一阶段前隐藏 rive
                    onCleanupA = { rive.visibility = View.GONE }
                } else if (stage <= 1 && cur >= 42) {
                    stage = 2
                    // Runs the stage 1 undo, hiding the swipe animation.
                    onCleanupA()
                    // 高亮并点击 ivSubOpen
                    mask.highlightView(vb.ivSubOpen, 80)
                    vb.ivSubOpen.performClick()
                    // 切换 rive 资源
                    rive.setRiveResource(AppKeys.guide_press, autoplay = false, fit = Fit.FILL)
                    // The undo is a second click; it runs at stage 3 or on teardown.
                    onCleanupA = { vb.ivSubOpen.performClick() }
                } else if (stage <= 2 && cur >= 45) {
                    stage = 3
                    // Clicks ivSubOpen again so it is back in its original state before
                    // ivSpeak2 is highlighted.
                    onCleanupA()
                    val rect = mask.highlightView(vb.ivSpeak2, 80)
                    // Aligns the animation's top with the top of the highlighted ivSpeak2 rect.
                    rive.translationY = asFloat(rect.top)
                    rive.play()
                    // 100ms 后显示 rive
                    rive.postDelayed({
                        // The stopped flag keeps these delayed runnables from acting after stage
                        // cleanup has run.
                        if (!stopped) {
                            showRive = true
                            rive.visibility = View.VISIBLE
                        }
                    }, 100)
                    // 3s 后模拟按下 ivSpeak2
                    rive.postDelayed({
                        if (!stopped) {
                            downDone = true
                            // Kept so the matching ACTION_UP reuses the same downTime and forms
                            // one gesture.
                            downAt = SystemClock.uptimeMillis()
                            val down = MotionEvent.obtain(
                                downAt,
                                downAt,
                                MotionEvent.ACTION_DOWN,
                                0f, 0f, 0
                            )
                            vb.ivSpeak2.dispatchTouchEvent(down)
                            down.recycle()
                        }
                    }, 3000)
                    // 清理：检查 stopped 标志避免延迟触发的冲突
                    onCleanupA = {
                        stopped = true
                        if (showRive) rive.visibility = View.GONE
                        if (downDone) {
                            // Sent only if the press was dispatched, so ivSpeak2 never gets an UP
                            // without a DOWN.
                            val up = MotionEvent.obtain(
                                downAt, SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, 0f, 0f, 0
                            )
                            vb.ivSpeak2.dispatchTouchEvent(up)
                            up.recycle()
                        }
                    }
                } else if (stage <= 3 && cur >= 60) {
                    stage = 4
                    // Runs the stage 3 undo and then onCleanupB, which cancels this collector's
                    // own job.
                    invokeCleanup()
                }
            }
        }
    }

    // seekRect 内拦截；bottomRect 内放行；其余区域拦截，按下时提示
    private fun onGuideTouch(
        seekRect: Rect,
        bottomRect: Rect,
        event: MotionEvent
    ): Boolean {
        // Returning true consumes the touch on the mask, while false lets it reach the views
        // below. Checking the seek bar first blocks it even when it lies inside bottomRect.
        if (seekRect.contains(event.x.toInt(), event.y.toInt()))
            return true
        if (bottomRect.contains(event.x.toInt(), event.y.toInt()))
            return false
        // Only the press shows the tip, not every move or up event.
        if (event.action == MotionEvent.ACTION_DOWN) {
            ToastUtil.show(UiFactory.normalToast(AppResources.guide_tip))
        }
        return true
    }

    private fun runPeekAnimation(pager: ViewPager2, mask: MaskView) {
        // A negative distance drags the content toward the next page.
        val dragDistance = -asFloat(dpToPx(64)) // 总拖动距离
        val peekAnimator = ValueAnimator.ofFloat(0f, dragDistance).apply {
            duration = 1200L // 单次动画耗时
            // Three repeats in REVERSE mode give four 1200 ms runs (out, back, out, back), about
            // 4.8 s, ending at 0 so the pager settles where it started.
            repeatCount = 3 // 重复三次
            repeatMode = ValueAnimator.REVERSE // 反向重复
            interpolator = AccelerateDecelerateInterpolator()
            var lastValue = 0f
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    pager.beginFakeDrag()
                    // The start callback fires once, not per repeat, so one fake drag spans all
                    // four runs.
                    lastValue = 0f
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    pager.endFakeDrag()
                }
            })
            addUpdateListener { value ->// 计算增量并应用到页面（移动轮播）
                val cur = value.animatedValue as Float
                // fakeDragBy takes increments, so only the change is applied; values 0, -10, -25
                // give drags of -10 then -15.
                val delta = cur - lastValue
                pager.fakeDragBy(delta)
                // 遮罩偏移随拖动同步
                mask.maskOffset = cur
                lastValue = cur
            }
        }
        // Starts 1 s after stage 1 begins.
        pager.postDelayed({
            peekAnimator.start()
        }, 1000)
    }

    private fun showPreviewDialog(act: FragmentActivity) {
        // Declared as a var so the image's click listener, built before the dialog exists, can
        // call the dismiss assigned later.
        var dismiss = fun() {}
        val iv = ImageView(act).apply {
            layoutParams = ViewGroup.LayoutParams(dpToPx(270), dpToPx(360))
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(AppDrawables.guide_preview)
            setOnClickListener { dismiss() }
        }
        val dl = AlertBuilder(act, ThemeProvider.current().dialogTheme()).setView(iv).create().also { it.show() }
        dismiss = { dl.dismiss() }
        dl.setDialogSize(dpToPx(270), dpToPx(360))
        // Closes the preview automatically after 5 s if it was not tapped.
        act.launchInScope { delay(5000); dismiss() }
    }

    /**
     * Gap in dp passed to highlightView around the pager's first item.
     */
    private const val GAP_DP = 8
}
