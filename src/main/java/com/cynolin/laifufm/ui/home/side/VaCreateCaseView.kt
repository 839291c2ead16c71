/*
 * Shows the progress of creating a case. bindProgress builds each view group lazily, at most once:
 * an in-progress group (circular indicator, dot and label) and a finished group (card, pill and
 * count badge). It then sets visibility from the progress state, and the whole view is hidden
 * until progress starts. Clicking plays the created card when one exists, asks for confirmation to
 * cancel while in progress, or plays with null once finished. The inProgress and finished flags
 * are written only by bindProgress, so clicks before the first bind do nothing.
 */
package com.cynolin.laifufm.ui.home.side

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.AlertBuilder
import app.lifecycle.fragment.centerTextGravity
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.ui.UiFactory.loadImage
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setPaddingDp
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.vibrateShort
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import app.res.DimenRes
import app.telrelor.VaCreateProgress
import app.theme.ThemeProvider
import app.ui.LayoutSpacing
import com.google.android.material.progressindicator.CircularProgressIndicator

/**
 * 案例创建进度
 */
class VaCreateCaseView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * onCancel runs only after the user confirms cancellation in the dialog. onPlay receives the
     * bound progress when it has a card index, and null from the finished state.
     */
    var onCancel: (() -> Unit)? = null
    var onPlay: ((VaCreateProgress?) -> Unit)? = null

    // 都先唯一创建
    private var progressCreated = false
    /**
     * These lateinit views exist only once progressCreated is true, and every later access is
     * guarded by it.
     */
    private lateinit var progressIndicator: CircularProgressIndicator
    private lateinit var progressTrack: View
    private lateinit var progressLabel: TextView
    private var inProgress = false

    private var finishCreated = false
    /**
     * These exist only once finishCreated is true, and the same guard rule applies.
     */
    private lateinit var finishLayout: LinearLayout
    private lateinit var finishImage: ImageView
    private lateinit var finishBackground: View
    private lateinit var finishCount: TextView
    private var finished = false

    private var progress: VaCreateProgress? = null
    /**
     * Splits seconds into minutes and seconds, so 125 gives 2分5秒. It writes to progressLabel, so
     * it is only valid after the progress group has been built.
     */
    fun setRemainingTime(remainSec: Long) {
        val mins = remainSec / 60
        val secs = remainSec % 60
        progressLabel.text = "剩余${mins}分${secs}秒"
    }

    init {
        setOnClickListener {
            // A card index takes priority over the progress state, so a progress that has one
            // always plays on click.
            if (progress?.createCardIdx != null) {
                onPlay?.invoke(progress)
            } else {
                if (inProgress) {
                    // The dialog cannot be cancelled by the user. The keep-waiting button only
                    // dismisses it, while the cancel button dismisses it and then invokes
                    // onCancel.
                    AlertBuilder(context, ThemeProvider.current().dialogTheme()).apply {
                        setTitle(AppResources.cancelCreateTitle)
                        setCancelable(false)
                        setPositiveButton(AppResources.keepWaiting, ::dismissDialog)
                        setNegativeButton(AppResources.cancelCreate, ::onCancelClick)
                        create().show()
                    }
                } else if (finished) {
                    onPlay?.invoke(null)
                }
            }
        }
    }

    /**
     * Branch order: complete is checked first, then any started state. A not-started bind builds
     * nothing and only updates flags and visibility.
     */
    fun bindProgress(progress: VaCreateProgress) {
        this.progress = progress
        if (progress.isComplete()) {
            if (!finishCreated) {
                finishCreated = true
                // A 116 x 20 dp pill at the bottom centre. It is shown only with the badge, when
                // more than one case has finished.
                finishBackground = View(context).apply {
                    layoutParams = LayoutParams(116.dpToPx(), 20.dpToPx()).apply {
                        gravity = android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL
                        bottomMargin = 4.dpToPx()
                    }

                    // A new View has no background, so this always builds a fresh GradientDrawable
                    // with the colour and 12 dp corners.
                    background = (background as? GradientDrawable ?: GradientDrawable()).apply {
                        mutate()
                        setColor(context.resolveColor(AppColors.trackBackground))
                        cornerRadius = 12.dpToPx().asFloat()
                    }
                    // View has no addView, so this resolves to the enclosing VaCreateCaseView.
                    addView(this)
                }

                // A 136 x 44 dp card, centred with 12 dp margins, holding a thumbnail, a text that
                // takes the remaining width, and an arrow.
                finishLayout = LinearLayout(context).apply {
                    layoutParams = FrameLayout.LayoutParams(136.dpToPx(), 44.dpToPx()).apply {
                        setMargins(12.dpToPx(), 12.dpToPx(), 12.dpToPx(), 12.dpToPx())
                        gravity = Gravity.CENTER
                    }
                    setPaddingDp(8, 6)
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    background = (background as? GradientDrawable ?: GradientDrawable()).apply {
                        mutate()
                        setColor(context.resolveColor(AppColors.cardBackground))
                        cornerRadius = 12.dpToPx().asFloat()
                    }

                    finishImage = ImageView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(32.dpToPx(), 32.dpToPx())
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        setPaddingDp(8, 8)
                        // Inside ImageView.apply, addView resolves to the enclosing LinearLayout,
                        // so the thumbnail joins the card row.
                        addView(this)
                    }

                    TextView(context).apply {
                        // Width 0 with weight 1 lets the text fill whatever space the two images
                        // leave.
                        layoutParams = LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        setPadding(LayoutSpacing.itemSpacing(), 0, 0, 0)
                        setText(AppResources.createFinished)
                        addView(this)
                    }

                    ImageView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(20.dpToPx(),
                            20.dpToPx())
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        setImageResource(AppDrawables.arrowRight)
                        addView(this)
                    }

                    // An explicit receiver is needed here; a bare addView would try to add the
                    // LinearLayout to itself.
                    this@VaCreateCaseView.addView(this)
                }

                finishCount = TextView(context).apply {
                    // A 24 dp badge with a 24 dp corner radius, more than half its size, so it
                    // draws fully round at the top end.
                    layoutParams = LayoutParams(24.dpToPx(), 24.dpToPx()).apply {
                        gravity = android.view.Gravity.END or android.view.Gravity.TOP
                    }

                    background = (background as? GradientDrawable ?: GradientDrawable()).apply {
                        mutate()
                        setColor(context.resolveColor(AppColors.badgeBackground))
                        cornerRadius = 24.dpToPx().asFloat()
                    }
                    setTextSizeRes(DimenRes.badgeTextSize).setTextColorRes(AppColors.badgeText)
                    centerTextGravity()
                    addView(this)
                }
            }
            // These run on every complete bind, so the image, the count and the vibration repeat
            // each time, not only on the first bind.
            finishImage.loadImage(progress.imgUrl)
            finishCount.text = progress.finCount.toString()
            finishCount.vibrateShort()
        } else if (!progress.isNotStarted()) {
            if (!progressCreated) {
                progressCreated = true
                // A determinate 20 dp ring with range 0 to 100, placed at the top start with no
                // gravity.
                progressIndicator = CircularProgressIndicator(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        20.dpToPx(),
                        20.dpToPx()
                    )
                    isIndeterminate = false
                    setIndicatorColor(getColorRes(AppColors.accent))
                    setIndicatorSize(20.dpToPx())
                    setTrackColor(getColorRes(AppColors.trackBackground))
                    setTrackThickness(2.dpToPx())
                    trackCornerRadius = 0
                    indicatorTrackGapSize = 0
                    max = 100
                    setProgress(0)
                    addView(this)
                }
                progressTrack = View(context).apply {
                    // An 8 dp accent square with 2 dp corners, vertically centred 10 dp from the
                    // start.
                    layoutParams = FrameLayout.LayoutParams(8.dpToPx(), 8.dpToPx()).apply {
                        marginStart = 6.dpToPx() + 4.dpToPx()
                        gravity = android.view.Gravity.CENTER_VERTICAL
                    }
                    background = (background as? GradientDrawable ?: GradientDrawable()).apply {
                        mutate()
                        setColor(context.resolveColor(AppColors.accent))
                        cornerRadius = 2.dpToPx().asFloat()
                    }
                    addView(this)
                }
                // A 90 dp wide label that starts 34 dp in, past the indicator and the dot.
                progressLabel = TextView(context).apply {
                    layoutParams = LayoutParams(
                        90.dpToPx(),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = android.view.Gravity.CENTER_VERTICAL
                        marginStart = 30.dpToPx() + 4.dpToPx()
                    }
                    addView(this)
                }
            }

            // The ready-but-slided and stream states show fixed text shifted 12 dp left, matching
            // their hidden indicator and dot. Timed progress shows the remaining time at its
            // normal position.
            if (progress.isReadyButSlided) {
                progressLabel.translationX = -12.dpToPx().toFloat()
                progressLabel.text = "节目已生成"
            } else if (progress.isStream) {
                progressLabel.translationX = -12.dpToPx().toFloat()
                progressLabel.text = "节目生成中..."
            } else {
                progressLabel.translationX = 0f
                setRemainingTime(progress.remainSec)
            }

            // Treats progress as a fraction of one, so 0.42 becomes 42 of max 100 and the change
            // is animated.
            progressIndicator.setProgress((progress.progress * 100).toInt(), true)
        }
        // Recomputed on every bind, including not-started ones, so groups built by earlier binds
        // get hidden when the state moves on.
        visibility = if (!progress.isNotStarted()) VISIBLE else GONE
        inProgress = !progress.isNotStarted() && !progress.isComplete()
        finished = progress.isComplete()
        if (progressCreated) {
            // The indicator and dot appear only during timed progress. Stream and ready-but-slided
            // states show just the label.
            progressIndicator.visibility = if (inProgress && !progress.isStream && !progress.isReadyButSlided) {
                VISIBLE
            } else {
                GONE
            }
            progressTrack.visibility = if (inProgress && !progress.isStream && !progress.isReadyButSlided) {
                VISIBLE
            } else {
                GONE
            }
            progressLabel.visibility = if (inProgress) VISIBLE else GONE
        }
        if (finishCreated) {
            finishLayout.visibility = if (finished) VISIBLE else GONE
            // A finCount of 1 shows only the card. A count of 2 or more also shows the badge and
            // its pill.
            finishBackground.visibility = if (finished && progress.finCount > 1) VISIBLE else GONE
            finishCount.visibility = if (finished && progress.finCount > 1) VISIBLE else GONE
        }
    }

    private fun onCancelClick(di: DialogInterface, which: Int) {
        // Dismisses first, so onCancel runs after the dialog is closed.
        di.dismiss()
        onCancel?.invoke()
    }

    companion object {
        /**
         * The keep-waiting handler. It only closes the dialog and leaves the creation running.
         */
        private fun dismissDialog(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
