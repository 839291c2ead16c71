/*
 * Builds a bottom sheet with two buttons that share the launch params' share info either to a
 * WeChat friend or to the Moments timeline. A toolbar from createShareTarget() goes at the top of
 * the root, followed by a centred horizontal row holding both buttons. Each button click shares,
 * starts a report call and then dismisses the dialog.
 */
package app.telrelor

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.cynolin.laifufm.api.AppApi
import com.cynolin.laifufm.ui.home.side.ShareDialogNewYearLp
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import com.github.dravedor.utils.ui.createSizedLinearLayout
import com.github.dravedor.utils.ui.addToolbarTo
import kotlinx.coroutines.launch
import app.res.AppDrawables
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.withOpaqueAlpha
import app.deviceid.WxShareHelper
import com.github.dravedor.utils.ui.appScope

class ShareOptionsDialog : BaseBottomSheetDialog() {

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedState: Bundle?): View {
        // The cast throws if the launch params are not a ShareDialogNewYearLp, so the dialog must
        // be launched with that type.
        val share = (ActivityUtils.getLaunchParams(this) as ShareDialogNewYearLp).shareInfo

        val root = createSizedLinearLayout(requireContext())
        createShareTarget().addToolbarTo(root)

        val row = LinearLayout(root.context)
        row.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(12))
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER
        val friendButton = row.addActionButton(iconRes = AppDrawables.wechatFriendIcon, label = "微信好友") {
            WxShareHelper.shareToWeChat(share, false)
            // The report runs in appScope, not a dialog scope, so it can still finish after
            // dismiss(). runCatching catches any exception it throws.
            appScope.launch {
                runCatching { com.cynolin.laifufm.api.AppApi.reportWebShare() }
            }
            dismiss()
        }
        // Tint the friend button green, reusing its GradientDrawable background when it has one
        val color = withOpaqueAlpha(5358386)
        val background = (friendButton.background as? GradientDrawable) ?: GradientDrawable()
        // mutate() keeps the colour and radius changes from reaching other drawables that share
        // this one's constant state.
        background.mutate()
        background.setColor(color)
        background.cornerRadius = asFloat(dpToPx(48))
        friendButton.background = background
        row.addSpace(32, false)
        row.addActionButton(iconRes = AppDrawables.wechatMomentsIcon, label = "朋友圈") {
            WxShareHelper.shareToTimeline(share, false)
            appScope.launch {
                runCatching { com.cynolin.laifufm.api.AppApi.reportWebShare() }
            }
            dismiss()
        }
        root.addView(row)
        return root
    }
}
