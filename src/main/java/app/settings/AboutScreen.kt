/*
 * Builds the About page: a scrolling column with the app logo, name and version, a card of link
 * rows, and a footer line. The page toolbar comes from a lazily created TitleToolbarView, which
 * the base fragment reads through binding. Tapping the version line MAX_TAP_COUNT times within one
 * 5-second window reads the log file through FileLogTree and shows its contents, or the read
 * error, in a toast. The tap counter and the first-tap time are the only mutable state, and both
 * live only in this fragment instance.
 */
package app.settings

import android.os.SystemClock
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.centerLayoutHorizontal
import app.lifecycle.fragment.roundCorners
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setBackgroundColorRes
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextLineHeight
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.ToastUtil
import app.res.AppColors
import app.res.AppImages
import app.res.AppResources
import app.res.DimenRes
import app.settings.LayoutBuilder.addClickableRow
import app.settings.LayoutBuilder.addSection
import app.ui.TitleToolbarView
import app.ui.UpdateDialogHelper
import app.ui.UiFactory.errorToastText
import app.ui.UiFactory.normalToastText
import app.util.DeviceInfo
import com.cynolin.laifufm.ui.setting.FeedbackLp
import com.cynolin.laifufm.ui.web.LinkTarget
import com.cynolin.laifufm.ui.web.WebLp
import com.cynolin.laifufm.util.FileLogTree
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.Navigator
import com.github.dravedor.utils.ui.ToolbarPage

/**
 * Fragment whose content is built in setupLayout. Its toolbar is supplied through binding, and the
 * tap fields below keep state only while this instance lives.
 */
class AboutScreen : LinearLayoutFragment() {

    /**
     * Taps counted in the current window, from 0 up to MAX_TAP_COUNT; it is set back to 0 when the
     * window expires or the threshold is reached.
     */
    private var tapCount = 0
    /**
     * Elapsed-realtime millis of the tap that opened the current window. It starts at 0, so the
     * first tap after boot-relative time exceeds 5 s always opens a new window.
     */
    private var lastTapTime = 0L
    /**
     * Created on first access of binding, when requireContext() is available.
     */
    private val presenter by lazy { createPresenter() }
    /**
     * Each read goes through the lazy delegate, so every access returns the same TitleToolbarView.
     */
    override val binding: ToolbarPage get() = presenter

    override fun LinearLayout.setupLayout() {
        val layout = this
        layout.setBackgroundColorRes(AppColors.pageBackground)
        // The ScrollView fills the page, and its single child has WRAP_CONTENT height so it can
        // grow taller than the screen and scroll.
        ScrollView(layout.context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            LinearLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                orientation = LinearLayout.VERTICAL
                centerLayoutHorizontal()
                buildAboutContent(this)
            }.let(::addView)
        }.let(layout::addView)
    }

    /**
     * Adds, in order, the fixed-height header, the link card, a 72 dp gap and the footer text to
     * the scrolling column.
     */
    private fun buildAboutContent(layout: LinearLayout) {
        LinearLayout(layout.context).apply {
            // The header has a fixed 226 dp height. The logo takes 48 + 64 + 8 = 120 dp of it, and
            // the name and version lines follow.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(226))
            orientation = LinearLayout.VERTICAL
            centerLayoutHorizontal()

            ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(dpToPx(64), dpToPx(64)).apply {
                    topMargin = dpToPx(48)
                    bottomMargin = dpToPx(8)
                }
                roundCorners(16)
                scaleType = ImageView.ScaleType.FIT_XY
                setImageResource(AppImages.appLogo)
            }.let(::addView)

            TextView(context).apply {
                layoutParams =
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                setTextSizeRes(DimenRes.body).setBold()
                setTextLineHeight(24)
                setText(AppResources.appName)
            }.let(::addView)

            TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                setTextSizeRes(DimenRes.caption)
                setText(getString(AppResources.versionFormat, DeviceInfo.getVersionName()))
                isClickable = true
                // Every tap on the version text goes to onVersionTapped, which decides whether the
                // log toast appears.
                setOnClickListener { onVersionTapped() }
            }.let(::addView)
        }.let(layout::addView)

        // With dividerInsetDp = 0 the dividers between rows start at the card's inner padding
        // instead of the default 32 dp further in.
        layout.addSection(dividerInsetDp = 0) { addLegalRows() }

        layout.addSpace(72)

        TextView(layout.context).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                bottomMargin = dpToPx(12)
            }
            setTextSizeRes(DimenRes.caption).setTextColorRes(AppColors.secondaryText)
            setText(AppResources.footerText)
        }.let(layout::addView)
    }

    /**
     * Adds eight clickable rows to the card. Each lambda runs on the row's click, and the last
     * four open WebLp pages at fixed addresses.
     */
    private fun LinearLayout.addLegalRows() {
        addClickableRow(labelRes = AppResources.accountSettingsLabel, startIconRes = null) {
            UpdateDialogHelper.checkUpdate(this@AboutScreen)
        }
        addClickableRow(labelRes = AppResources.feedbackLabel, startIconRes = null) {
            Navigator.navigate(this@AboutScreen, FeedbackLp)
        }
        addClickableRow(labelRes = AppResources.termsLabel, startIconRes = null) {
            LinkTarget.TERMS.openLink()
        }
        addClickableRow(labelRes = AppResources.policyLabel, startIconRes = null) {
            LinkTarget.POLICY.openLink()
        }
        addClickableRow(labelRes = AppResources.permissionsLabel, startIconRes = null) {
            WebLp("https://agreement.radio.example/app_permissions_explanation.html").launch()
        }
        addClickableRow(labelRes = AppResources.communityLabel, startIconRes = null) {
            WebLp("https://agreement.radio.example/community_guidelines.html").launch()
        }
        addClickableRow(labelRes = AppResources.complaintLabel, startIconRes = null) {
            WebLp("https://agreement.radio.example/infringement_complaint_guidelines.html").launch()
        }
        addClickableRow(labelRes = AppResources.businessLicenseLabel, startIconRes = null) {
            WebLp("https://agreement.radio.example/business_license.html").launch()
        }
    }

    // Counts taps on the version line; the count restarts when the first tap is over 5 s old
    private fun onVersionTapped() {
        val now = SystemClock.elapsedRealtime()
        // Example: taps at 10.0 s through 14.9 s stay in one window, and the seventh triggers the
        // toast. A tap at 15.1 s gives 5100 > 5000, so it restarts the count at 1.
        if (now - lastTapTime > 5_000) {
            tapCount = 0
            lastTapTime = now
        }
        tapCount++
        if (tapCount >= MAX_TAP_COUNT) {
            // The count is reset before showing the result, so an eighth tap in the same window
            // counts as 1 rather than reaching the threshold again.
            tapCount = 0
            showCheckResult()
        }
    }

    /**
     * readLogFile returns a Result. On success the log text is shown through checkResultFormat. On
     * failure the exception message is shown, or the exception's class name when the message is
     * null.
     */
    fun showCheckResult() {
        FileLogTree.readLogFile(requireContext()).fold(
            onSuccess = { output ->
                ToastUtil.show(normalToastText(getString(AppResources.checkResultFormat, output), false))
            },
            onFailure = {
                ToastUtil.show(errorToastText(getString(
                    AppResources.checkFailedFormat,
                    it.message ?: it.javaClass.simpleName
                ), false))
            },
        )
    }

    /**
     * Needs requireContext(), so it only works once the fragment is attached; the lazy presenter
     * delays the call until then.
     */
    private fun createPresenter() =
        TitleToolbarView(
            requireContext(),
            AppResources.toolbarTitle,
            44
        )

    companion object {
        // Number of version-line taps within one window that opens the log toast.
        private const val MAX_TAP_COUNT = 7
    }
}
