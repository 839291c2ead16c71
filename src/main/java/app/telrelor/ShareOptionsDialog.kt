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
import com.github.dravedor.utils.ui.CoroutineScopes
import com.github.dravedor.utils.ui.LayoutFactory
import com.github.dravedor.utils.ui.addToolbarTo
import kotlinx.coroutines.launch
import app.res.AppDrawables
import app.lifecycle.fragment.ActivityUtils
import utils.addSpace
import utils.asFloat
import utils.dpToPx
import utils.withOpaqueAlpha
import app.deviceid.WxShareHelper

class ShareOptionsDialog : BaseBottomSheetDialog() {

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedState: Bundle?): View {
        // The cast throws if the launch params are missing or are not ShareDialogNewYearLp, so
        // this dialog must be opened with that params type.
        val share = (ActivityUtils.getLaunchParams(this) as ShareDialogNewYearLp).shareInfo

        val root = LayoutFactory.createSizedLinearLayout(requireContext())
        ShareButtons.createShareTargetFor(this).addToolbarTo(root)

        val row = LinearLayout(root.context)
        row.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(12))
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER
        val friendButton = ShareButtons.addActionButton(row, iconRes = AppDrawables.wechatFriendIcon, label = "微信好友") {
            WxShareHelper.shareToFriend(share, false)
            // The report runs in appScope rather than the dialog's lifecycle, so dismiss() right
            // after does not tie it to the dialog; runCatching keeps a failed report from
            // surfacing as a crash.
            CoroutineScopes.appScope.launch {
                runCatching { com.cynolin.laifufm.api.AppApi.reportWebShare() }
            }
            dismiss()
        }
        // Tint the friend button green, reusing its GradientDrawable background when it has one
        val color = withOpaqueAlpha(5358386)
        val background = (friendButton.background as? GradientDrawable) ?: GradientDrawable()
        // mutate() keeps the colour and radius changes from reaching other drawables that share
        // this background's constant state.
        background.mutate()
        background.setColor(color)
        background.cornerRadius = asFloat(dpToPx(48))
        friendButton.background = background
        row.addSpace(32, false)
        ShareButtons.addActionButton(row, iconRes = AppDrawables.wechatMomentsIcon, label = "朋友圈") {
            WxShareHelper.shareToMoments(share, false)
            CoroutineScopes.appScope.launch {
                runCatching { com.cynolin.laifufm.api.AppApi.reportWebShare() }
            }
            dismiss()
        }
        root.addView(row)
        return root
    }
}
