/*
 * Builds a bottom-sheet share dialog with four actions: WeChat friend, Moments, share image and
 * copy link. onCreateView starts one background request for the share info and stores it in
 * shareJob, then lays out two button rows. Each click handler shows the loading indicator, awaits
 * that same request, and then shares, copies or opens the image dialog. So the info is fetched at
 * most once per view, however many buttons are pressed. When usePrimary is true, every button is
 * dimmed and only shows an unavailable toast.
 */
package app.telrelor

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.deviceid.WxShareHelper
import app.lifecycle.fragment.Dispatchers
import app.lifecycle.fragment.addDivider
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getLaunchParams
import app.lifecycle.fragment.withOpaqueAlpha
import app.res.AppDrawables
import app.res.AppResources
import app.ui.UiFactory
import app.util.ClipboardUtils.copyToClipboard
import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.HostApi
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.ui.home.side.ShareDialog2Lp
import com.cynolin.laifufm.ui.home.side.ShareDialogLp
import com.cynolin.laifufm.util.ShareInfo
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.createSizedLinearLayout
import com.github.dravedor.utils.ui.addToolbarTo
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.github.dravedor.utils.ui.exceptionHandler

/**
 * Bottom sheet whose launch parameters come from ShareDialogLp through getLaunchParams.
 */
class ShareFragment : BaseBottomSheetDialog() {
    /**
     * Set only in onCreateView; handlers that run before it is set return without doing anything.
     */
    private var shareJob: Deferred<ShareInfo?>? = null
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val lp: ShareDialogLp = getLaunchParams()
        // Example: primaryId = 5 and flag = true gives true, so all four actions are blocked. The
        // share info is still requested, because the request below checks only primaryId.
        val usePrimary = lp.primaryId != null && lp.flag == true
        
        // 启动异步任务
        shareJob = viewLifecycleScope.async {
            // Branches are tried in order, so primaryId wins even when other fields are also set.
            // For example, primaryId null and secondaryId 7 calls AlbumApi.fetchShareInfo(7). With
            // no field set the throw surfaces from await inside a handler, where its catch passes
            // it to errorHandler.
            when {
                lp.primaryId != null -> ProgramApi.getShareInfo(lp.primaryId!!)
                lp.secondaryId != null -> AlbumApi.fetchShareInfo(lp.secondaryId!!)
                lp.primaryType != null -> HostApi.shareHost(lp.primaryType!!)
                lp.secondaryType != null -> HostApi.inviteHost(lp.secondaryType!!)
                else -> throw IllegalArgumentException("ShareDialogLp requires parameter")
            }
        }
        
        val layout = createSizedLinearLayout(requireContext())
        // The toolbar is added before the rows, so it sits above them in the vertical layout.
        createShareTarget().addToolbarTo(layout)
        val wxRow = LinearLayout(layout.context)
        wxRow.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(12))
        wxRow.orientation = LinearLayout.HORIZONTAL
        wxRow.gravity = Gravity.CENTER_VERTICAL
        val friendButton = wxRow.addActionButton(AppDrawables.wechatIcon, "微信好友") {
            shareWeChat(usePrimary, this@ShareFragment, lp)
        }
        // 复用按钮已有的圆角背景，没有则新建
        val friendColor = withOpaqueAlpha(0x51C332)
        val friendBackground = (friendButton.background as? GradientDrawable) ?: GradientDrawable()
        // mutate gives this drawable its own state, so changing the colour and radius does not
        // affect other views that share the same background resource.
        friendBackground.mutate()
        friendBackground.setColor(friendColor)
        friendBackground.setCornerRadius(dpToPx(48).asFloat())
        friendButton.background = friendBackground
        // The horizontal gap between the two buttons, matching the one in the link row.
        wxRow.addSpace(32, false)
        val momentsButton = wxRow.addActionButton(AppDrawables.momentsIcon, "朋友圈") {
            shareMoments(usePrimary, this@ShareFragment, lp)
        }
        // The alpha is set on each button's parent view, so the whole button cell is greyed out,
        // not only the button itself.
        if (usePrimary) {
            (friendButton.parent as? View)?.alpha = 0.35f
            (momentsButton.parent as? View)?.alpha = 0.35f
        }
        layout.addView(wxRow)
        // A thin divider separates the WeChat row from the image and link row.
        layout.addDivider(margin = 16, lineDp = 0.6f)
        val linkRow = LinearLayout(layout.context)
        linkRow.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
        linkRow.orientation = LinearLayout.HORIZONTAL
        linkRow.gravity = Gravity.CENTER_VERTICAL
        val imageButton = linkRow.addActionButton(AppDrawables.shareImageIcon, "分享图片") {
            shareImage(usePrimary, this@ShareFragment, lp)
        }
        linkRow.addSpace(32, false)
        val copyButton = linkRow.addActionButton(AppDrawables.copyLinkIcon, "复制链接") {
            copyLink(usePrimary, this@ShareFragment, lp)
        }
        if (usePrimary) {
            (imageButton.parent as? View)?.alpha = 0.35f
            (copyButton.parent as? View)?.alpha = 0.35f
        }
        layout.addView(linkRow)
        return layout
    }
    
    /**
     * Unlike the other actions, this one opens a second dialog and reports no click, and this
     * sheet stays open.
     */
    private fun shareImage(usePrimary: Boolean, fragment: ShareFragment, lp: ShareDialogLp) {
        if (usePrimary) return ToastUtil.show(UiFactory.normalToast(
            AppResources.shareUnavailable
        ))
        // Read once at click time; a null provider means no loading indicator is shown or cleared.
        val loadingProvider = BaseActivity.config().loading
        val errorHandler = exceptionHandler
        fragment.viewLifecycleScope.launch(Dispatchers.main()) {
            try {
                loadingProvider?.let { ld -> EventViewModel.loadingFlow.emit(ld) }
                // Returns early if the view was built without a request; a null ShareInfo result
                // also ends silently.
                val shareJob = fragment.shareJob ?: return@launch
                // 获取分享信息
                val shareInfo = shareJob.await() ?: return@launch
                withContext(Dispatchers.main()) {
                    // Passes both the fetched info and the original launch parameters to the image
                    // dialog. The dialog is shown through the parent manager so it does not depend
                    // on this sheet.
                    ActivityUtils.createFragment(::ShareImageDialog, ShareDialog2Lp(shareInfo, lp))
                        .show(fragment.parentFragmentManager, "share2")
                }
            } catch (e: Exception) {
                // If the coroutine was cancelled, ensureActive rethrows the cancellation, so
                // errorHandler sees only real failures.
                ensureActive()
                errorHandler(e)
            } finally {
                // Runs on success, failure, early return and cancellation alike, so the indicator
                // is always cleared.
                loadingProvider?.let { ld -> EventViewModel.loadingFlow.emit(null) }
            }
        }
    }
    
    /**
     * Copies shareUrl to the clipboard, shows a success toast, closes the sheet and reports click
     * code 3.
     */
    private fun copyLink(usePrimary: Boolean, fragment: ShareFragment, lp: ShareDialogLp) {
        if (usePrimary) return ToastUtil.show(UiFactory.normalToast(
            AppResources.shareUnavailable
        ))
        val loadingProvider = BaseActivity.config().loading
        val errorHandler = exceptionHandler
        fragment.viewLifecycleScope.launch(Dispatchers.main()) {
            try {
                loadingProvider?.let { ld -> EventViewModel.loadingFlow.emit(ld) }
                val shareJob = fragment.shareJob ?: return@launch
                // 获取分享信息
                val shareInfo = shareJob.await() ?: return@launch
                withContext(Dispatchers.main()) {
                    shareInfo.shareUrl.copyToClipboard()
                    ToastUtil.show(UiFactory.normalToastText("复制成功"))
                    fragment.dismiss()
                    // Reported after dismiss; the report uses only lp, not the view.
                    ClickReporter.report(lp, 3)
                }
            } catch (e: Exception) {
                ensureActive()
                errorHandler(e)
            } finally {
                loadingProvider?.let { ld -> EventViewModel.loadingFlow.emit(null) }
            }
        }
    }
    
    /**
     * Sends the info to a WeChat chat, reports code 1 and closes the sheet. The shape matches the
     * other handlers, only the share call and the code differ.
     */
    private fun shareWeChat(usePrimary: Boolean, fragment: ShareFragment, lp: ShareDialogLp) {
        if (usePrimary) return ToastUtil.show(UiFactory.normalToast(
            AppResources.shareUnavailable
        ))
        val loadingProvider = BaseActivity.config().loading
        val errorHandler = exceptionHandler
        fragment.viewLifecycleScope.launch(Dispatchers.main()) {
            try { loadingProvider?.let { ld -> EventViewModel.loadingFlow.emit(ld) }
                val shareJob = fragment.shareJob ?: return@launch // 获取分享信息
                val shareInfo = shareJob.await() ?: return@launch
                withContext(Dispatchers.main()) {
                    // The false argument is passed the same way for both WeChat targets.
                    WxShareHelper.shareToWeChat(shareInfo, false)
                    ClickReporter.report(lp, 1)
                    fragment.dismiss()
                }
            } catch (e: Exception) {
                ensureActive()
                errorHandler(e)
            } finally { loadingProvider?.let { ld -> EventViewModel.loadingFlow.emit(null) } }
        }
    }
    
    /**
     * Same flow as shareWeChat, but posts to Moments through shareToTimeline and reports code 2.
     */
    private fun shareMoments(usePrimary: Boolean, fragment: ShareFragment, lp: ShareDialogLp) {
        if (usePrimary) return ToastUtil.show(UiFactory.normalToast(
            AppResources.shareUnavailable
        ))
        val loadingProvider = BaseActivity.config().loading
        val errorHandler = exceptionHandler
        fragment.viewLifecycleScope.launch(Dispatchers.main()) {
            try {
                loadingProvider?.let { ld -> EventViewModel.loadingFlow.emit(ld) }
                val shareJob = fragment.shareJob ?: return@launch
                // 获取分享信息
                val shareInfo = shareJob.await() ?: return@launch
                withContext(Dispatchers.main()) {
                    WxShareHelper.shareToTimeline(shareInfo, false)
                    ClickReporter.report(lp, 2)
                    // The sheet is dismissed only after a successful share call; a thrown error
                    // leaves it open.
                    fragment.dismiss()
                }
            } catch (e: Exception) {
                ensureActive()
                errorHandler(e)
            } finally {
                loadingProvider?.let { ld -> EventViewModel.loadingFlow.emit(null) }
            }
        }
    }
}
