/*
 * Builds the login welcome screen in code as a vertical layout. It holds a top bar with a playback
 * toggle and a close button that opens guest mode, a greeting, and up to three bottom buttons
 * whose visibility follows the stored login and guide flags. The host activity's player starts a
 * raw video as soon as the layout is set up. Until the stored agreement flag is set, a privacy
 * guide dialog that cannot be cancelled is shown. Agreeing saves the flag and initializes the
 * login SDK, while disagreeing opens a second dialog that offers guest mode or exiting.
 */
package app.login

import android.app.Dialog
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.view.isVisible
import app.dialog.AlertBuilder
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.centerLayoutParamsHorizontal
import app.lifecycle.fragment.centerTextHorizontal
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getAppString
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.setBold
import androidx.appcompat.app.AlertDialog
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeSp
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppRaws
import app.res.AppStrings
import app.theme.ThemeProvider
import app.ui.UiFactory.styleAsButton
import app.ui.bubble.PlayToggleButton
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.home.side.GuestAct
import com.cynolin.laifufm.ui.login.LoginAct
import com.cynolin.laifufm.ui.onboarding.OnboardingAct
import com.cynolin.laifufm.ui.web.LinkTarget
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.LinearLayoutFragment
import kotlin.system.exitProcess

class WelcomeFragment : LinearLayoutFragment() {
    /**
     * Holds the privacy guide dialog only so onDestroyView can dismiss it; it stays null when
     * agreement was already stored before the layout was built.
     */
    private var guideDialog: Dialog? = null

    override fun LinearLayout.setupLayout() {
        // The cast requires this fragment to be hosted by LoginAct; any other host throws
        // ClassCastException here, before any view is added.
        val lifecycleAct = activity as LoginAct
        val viewController = lifecycleAct.player
        viewController.playRawResource(AppRaws.tencent_login_video, this@WelcomeFragment)

        // 顶部按钮：退出
        val topBar = FrameLayout(context)
        // -1 is MATCH_PARENT, so the bar spans the full width at a fixed 56 dp height.
        topBar.layoutParams = LinearLayout.LayoutParams(-1, 56.dpToPx())

        PlayToggleButton.instance.addToLayout(topBar, viewController)

        val closeButton = ImageView(topBar.context)
        val closeParams = FrameLayout.LayoutParams(56.dpToPx(), 56.dpToPx())
        // END gravity places the close button on the trailing side of the bar, away from the play
        // toggle that was added to the same bar first.
        closeParams.gravity = Gravity.END
        closeButton.layoutParams = closeParams
        closeButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
        closeButton.setImageResource(AppDrawables.ic_close_24)
        closeButton.setOnClickListener { openGuestMode(it) }
        topBar.addView(closeButton)
        addView(topBar)

        // Space
        addSpace(180)

        // 欢迎
        val welcome = TextView(context)
        welcome.centerTextHorizontal()
        welcome.text = "嗨！欢迎光临来福"

        welcome.setTextSizeSp(20)
            .setBold()
        addView(welcome)

        // 弹性占位，撑开剩余空间
        val spacer = Space(context)
        // Zero height with weight 1 makes this spacer take all leftover vertical space, which
        // pushes every button added after it to the bottom of the screen.
        val spacerParams = LinearLayout.LayoutParams(0, 0)
        spacerParams.weight = 1f
        spacer.layoutParams = spacerParams
        addView(spacer)

        // “去主页”按钮
        val homeButton = TextView(context)
        val homeParams = LinearLayout.LayoutParams(310.dpToPx(), 48.dpToPx()).centerLayoutParamsHorizontal()
        val homeBottom = 24.dpToPx()
        // Only the bottom margin is replaced; the left, top and right margins keep whatever the
        // centered params already carry. The next two buttons repeat this, and the last one gets
        // 48 dp instead of 24 dp.
        homeParams.setMargins(homeParams.leftMargin, homeParams.topMargin, homeParams.rightMargin, homeBottom)
        homeButton.layoutParams = homeParams
        homeButton.text = "主页"
        homeButton.styleAsButton()
        // Shown only to a logged-in user who has also finished the guide. For example, a user who
        // is logged in but has not finished the guide sees the onboarding button but not this one.
        homeButton.isVisible = UserProfile.isLogin && UserProfile.isGuideFinished
        homeButton.setOnClickListener { openHome(it) }
        addView(homeButton)

        // “去onboarding”按钮
        val onboardingButton = TextView(context)
        val onboardingParams = LinearLayout.LayoutParams(310.dpToPx(), 48.dpToPx()).centerLayoutParamsHorizontal()
        val onboardingBottom = 24.dpToPx()
        onboardingParams.setMargins(onboardingParams.leftMargin, onboardingParams.topMargin, onboardingParams.rightMargin, onboardingBottom)
        onboardingButton.layoutParams = onboardingParams
        onboardingButton.text = "onboarding"
        onboardingButton.styleAsButton()
        // Unlike the home button, this depends on login alone; the login button below has no
        // visibility condition and is always shown.
        onboardingButton.isVisible = UserProfile.isLogin
        onboardingButton.setOnClickListener { openOnboarding(it) }
        addView(onboardingButton)

        // “去登录”按钮
        val loginButton = TextView(context)
        val loginParams = LinearLayout.LayoutParams(310.dpToPx(), 48.dpToPx()).centerLayoutParamsHorizontal()
        val loginBottom = 48.dpToPx()
        loginParams.setMargins(loginParams.leftMargin, loginParams.topMargin, loginParams.rightMargin, loginBottom)
        loginButton.layoutParams = loginParams
        loginButton.text = "去登录"
        loginButton.styleAsButton()
        loginButton.setOnClickListener { openLogin(it) }
        addView(loginButton)

        // The stored value is read once, during layout setup, so agreeing later does not rebuild
        // anything here.
        if (!LocalData.saveHintFlow.value.agreement) {
            // 弹出个人信息保护指引
            val themeId = ThemeProvider.current().dialogTheme()
            val builder = AlertBuilder(requireContext(), themeId)
            // Back presses and outside taps cannot close the guide, so the user has to pick one of
            // its two buttons.
            builder.setCancelable(false)
            builder.setTitle("个人信息保护指引")

            val messageView = TextView(this@WelcomeFragment.context)
            val padding = 16.dpToPx()
            messageView.setPadding(padding, padding, padding, padding)
            messageView.setTextColorRes(AppColors.linkColor)

            // LinkMovementMethod is what routes taps to the link spans; without it the terms and
            // policy titles would be styled but not clickable. A transparent highlight hides the
            // tap highlight.
            messageView.movementMethod = LinkMovementMethod.getInstance()
            messageView.highlightColor = android.graphics.Color.TRANSPARENT

            // Build message with clickable links for terms and policy
            val ssb = SpannableStringBuilder()
            val prefix = "我们将通过"
            ssb.append(prefix)
            val terms = getAppString(AppStrings.termsTitle)
            // EXCLUSIVE_EXCLUSIVE keeps each link span on its own title only, so text appended
            // right after it, such as the connector or the suffix, does not join the link.
            ssb.append(terms, LinkTarget.TERMS.createLinkSpan(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            ssb.append("和")
            val policy = getAppString(AppStrings.policyTitle)
            ssb.append(policy, LinkTarget.POLICY.createLinkSpan(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val suffix = "，帮助你了解我们的服务，以及收集、处理个人信息的方式。"
            ssb.append(suffix)

            val noticeMsg =
                "\n\n" +
                        "敏感权限均不会默认开启，只有经过您的授权，我们才会在实现功能时调用，我们会严格遵循隐私政策收集、使用您的信息。" +
                        "\n\n" +
                        "点击“同意”按钮代表您已同意前述协议和相关约定。"
            ssb.append(noticeMsg)

            messageView.text = SpannedString(ssb)
            builder.setView(messageView)
            // Storing the flag also makes every later onResume initialize the SDK; the default
            // button handling then dismisses the dialog.
            builder.setPositiveButton("同意") { _, _ ->
                LocalData.updateSaveHint { agreement = true }
                LoginSdkManager.initSdk()
            }
            // Left empty because this button's click handling is replaced after show().
            builder.setNegativeButton("不同意") { _, _ ->
                // 不同意按钮的点击在弹框显示后另行接管
            }
            val dialog = builder.create()
            guideDialog = dialog
            dialog.show()
            // The button exists only after show(), so the listener has to be swapped here.
            // Replacing the default handler keeps the guide dialog open underneath while the
            // follow-up dialog is shown.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                showPrivacyDialog(it)
            }
        }
    }

    private fun openLogin(view: View) {
        LoginSdkManager.requestStart(requireContext())
    }

    private fun openOnboarding(view: View) {
        ActivityUtils.startActivity(requireContext(), OnboardingAct::class, null, null)
    }

    private fun openHome(view: View) {
        ActivityUtils.startActivity(requireContext(), HomeAct::class, null, null)
    }

    /**
     * 打开游客模式
     */
    private fun openGuestMode(view: View) {
        ActivityUtils.startActivity(requireContext(), GuestAct::class, null, null)
    }

    override fun onDestroyView() {
        guideDialog?.dismiss()
        guideDialog = null
        super.onDestroyView()
    }

    override fun onResume() {
        // Once agreement is stored, SDK initialization runs on every resume, so coming back to
        // this screen or reopening it initializes the SDK without showing the guide.
        if (LocalData.saveHintFlow.value.agreement) {
            LoginSdkManager.initSdk()
        }

        super.onResume()
    }

    /**
     * This is the second-stage dialog, reached from the guide's disagree button. Agreeing here
     * opens guest mode without setting the agreement flag, while disagreeing ends the process with
     * status 1. Unlike the guide, it is not stored in guideDialog and is not made non-cancelable.
     */
    private fun showPrivacyDialog(view: View) {
        val curThemeId = ThemeProvider.current().dialogTheme()
        val builder = AlertBuilder(requireContext(), curThemeId)
        builder.setTitle("温馨提示")
        builder.setMessage(
            "需同意《个人信息保护指引》后，我们才能继续为你提供完整服务。\n\n" +
                    "如果你仅希望提供必要授权，我们仅能向你提供“游客模式”。\n\n" +
                    "在“游客模式”下，我们仅收集必要的信息，具体包括网络信息、设备基本信息、应用基本信息。\n\n" +
                    "如果你不同意提供必要授权，很遗憾，你将无法继续使用。\n\n"
        )
        builder.setPositiveButton("同意") { _, _ ->
            ActivityUtils.startActivity(requireContext(), GuestAct::class, null, null)
        }
        builder.setNegativeButton("不同意") { _, _ ->
            exitProcess(1)
        }
        val dialog = builder.create()
        dialog.show()
    }
}
