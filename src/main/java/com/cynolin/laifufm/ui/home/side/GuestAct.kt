/*
 * Runs the home feed in guest mode: a top bar with a login label sits above the fragment's
 * container, and a full-screen mask view is stacked over both. A static flag, set in
 * setupContainer and cleared in onDestroy, is what every guest check in the companion reads. The
 * home fragment calls updateMask on each update. The first call for a fragment instance shows the
 * mask and binds it to the on-screen rect of the first pager item, retrying on a posted frame if
 * that item is not laid out yet. Touches outside that rect, or a play index of 4 or more, open a
 * login dialog that pauses playback before starting login.
 */
package com.cynolin.laifufm.ui.home.side

import android.app.Dialog
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.cynolin.laifufm.ui.home.HomeFragment
import com.cynolin.laifufm.ui.home.HomeLp
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.github.dravedor.utils.ui.SingleFragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ui.binding.CaseCreateBinding
import app.lifecycle.fragment.ActivityUtils.createFragment
import app.lifecycle.fragment.applyWindowInsets
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerTextVertical
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.recyclerView
import app.lifecycle.fragment.removeFromParent
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setBackgroundColorRes
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.login.LoginSdkManager
import app.res.AppColors
import app.res.AppResources
import app.res.AppStyles
import app.res.DimenRes

class GuestAct : SingleFragmentActivity() {
    override fun createInitialFragment(): Fragment {
        return createFragment(::HomeFragment, HomeLp(0))
    }

    /**
     * Assigned in setupContainer; updateMask reaches it by casting the fragment's activity, so it
     * must not be read before the container is built.
     */
    lateinit var maskView: MaskView

    override fun setupContainer(): View {
        // Set first; every companion check reads this flag, so guest mode counts as open from here
        // until onDestroy.
        active = true
        val base = super.setupContainer()
        // Detached from the parent that super gave it so it can be re-parented under the new root
        // frame.
        base.removeFromParent()
        val root = FrameLayout(this)
        // Guest bar on top of the content
        root.addView(LinearLayout(root.context).apply {
            // A fixed 60dp height, matching the 60dp top padding given to the base container below
            // so the content starts under the bar.
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 60.dpToPx())
            setPadding(16.dpToPx(), 12.dpToPx(), 16.dpToPx(), 12.dpToPx())
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColorRes(AppColors.guestBarBackground)
            addView(TextView(context).apply {
                // Weight 1 lets the title take the remaining width and pushes the login label to
                // the end.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                setTextSizeRes(DimenRes.guestTextSize).setBold()
                setText(AppResources.guestBarTitle)
            })
            addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                )
                setHorizontalPaddingDp(16)
                setTextSizeRes(DimenRes.guestTextSize).setTextColorRes(AppColors.guestButtonText)
                setText(AppResources.loginAction)
                centerTextVertical()
                val color = context.resolveColor(AppColors.guestButtonBackground)
                // Reuses the view's background if it is already a GradientDrawable, otherwise
                // builds one; mutate keeps the color and the 24dp radius from changing shared
                // drawable state.
                val bg = background as? GradientDrawable ?: GradientDrawable()
                bg.mutate()
                bg.setColor(color)
                bg.cornerRadius = 24.dpToPx().asFloat()
                background = bg
            })
        })
        base.setPadding(0, 60.dpToPx(), 0, 0)
        root.addView(base)
        val mask = MaskView(root.context)
        // Added last, so the mask is above the bar and the content in z-order; it stays GONE until
        // updateMask shows it.
        root.addView(mask)
        maskView = mask
        maskView.visibility = View.GONE
        setContentView(root)
        // Only the left, top and right insets become root padding; the bottom padding is always 0.
        window.decorView.applyWindowInsets(false) {
            root.setPadding(it.left, it.top, it.right, 0)
        }
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        active = false
    }

    companion object {
        private var active = false
        /**
         * Hash codes of the fragment the mask was last shown for, and of the fragment whose touch
         * mask is bound; 0 means nothing is bound.
         */
        private var activeFragmentHash = 0
        private var activeBallHash = 0
        fun shouldShowMask(): Boolean {
            return active
        }

        /** Guest mode is open: requests go without a token. */
        val isGuest: Boolean get() = active

        /** Guest mode is open: the feed keeps no per-user state (reloads, exposure reports). */
        val isActive: Boolean get() = active

        /** The guest bar is shown (guest mode is open). */
        fun isShown(): Boolean = active

        /** Guest mode ends only through a login: the login wall dialog asks for it. */
        fun dismiss(act: FragmentActivity) = showExitDialog(act)

        fun updateMask(frag: HomeFragment, vb: CaseCreateBinding, playIdx: Int) {
            if (!shouldShowMask()) return
            val maskView = (frag.requiredActivity as GuestAct).maskView
            // A new fragment instance: show the mask and bind it to the new pager
            if (activeFragmentHash != frag.hashCode()) {
                activeFragmentHash = frag.hashCode()
                activeBallHash = 0
                maskView.visibility = View.VISIBLE
                if (!attachTouchMask(frag, vb, maskView)) {
                    // The first page may not be laid out yet; try again after the next layout pass.
                    maskView.post {
                        retryAttachLater(frag, vb, maskView)
                    }
                }
                return
            }

            // Example: playIdx 3 does nothing here, while playIdx 4 or more opens the login dialog
            // on this call and on every later call with such an index.
            if (playIdx >= 4) {
                showExitDialog(frag.requiredActivity)
            }

            // Same instance whose mask is not bound yet: try to bind it again.
            if (activeBallHash != frag.hashCode() && !attachTouchMask(frag, vb, maskView)) {
                maskView.post {
                    retryAttachPost(frag, vb, maskView)
                }
                return
            }
        }

        private fun retryAttachLater(frag: HomeFragment, vb: CaseCreateBinding, maskView: MaskView) {
            if (activeBallHash != frag.hashCode()) {
                attachTouchMask(frag, vb, maskView)
            }
        }

        private fun retryAttachPost(frag: HomeFragment, vb: CaseCreateBinding, maskView: MaskView) {
            if (activeBallHash != frag.hashCode()) {
                attachTouchMask(frag, vb, maskView)
            }
        }

        private fun attachTouchMask(
            frag: HomeFragment,
            vb: CaseCreateBinding,
            maskView: MaskView,
        ): Boolean {
            // Binding succeeds only when the first item has a non-empty size; the rect is captured
            // once and stays fixed in the listener afterwards.
            val rect = findFirstItemRect(vb, maskView) ?: return false
            setupTouchDismiss(maskView, frag, rect)
            activeBallHash = frag.hashCode()
            return true
        }

        private fun findFirstItemRect(vb: CaseCreateBinding, maskView: MaskView): Rect? {
            val caseRecyclerView = vb.viewPager.recyclerView
            val layoutManager = caseRecyclerView.layoutManager
            // Prefers position 0 from the layout manager and falls back to the recycler's first
            // child; it is null when neither exists.
            val itemView = layoutManager?.findViewByPosition(0) ?: caseRecyclerView.getChildAt(0) ?: return null
            if (itemView.width <= 0 || itemView.height <= 0) return null
            return maskView.getRectInWindow(itemView)
        }

        private fun setupTouchDismiss(maskView: MaskView, frag: HomeFragment, rect: Rect) {
            maskView.setOnTouchListener { _, ev ->
                onTouchDismiss(rect, frag, ev)
            }
        }

        // Touches inside the first item pass through; any other touch is consumed and asks to log in.
        private fun onTouchDismiss(rect: Rect, frag: HomeFragment, ev: android.view.MotionEvent): Boolean =
            if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                // Only ACTION_DOWN opens the dialog, so one gesture opens one dialog, while its
                // move and up events are still consumed.
                if (ev.action == android.view.MotionEvent.ACTION_DOWN) {
                    showExitDialog(frag.requiredActivity)
                }
                true
            } else {
                false
            }

        fun showExitDialog(act: FragmentActivity) {
            val builder = MaterialAlertDialogBuilder(act, AppStyles.dialogTheme)
            // Not cancelable, so a back press or an outside tap cannot close it; only its two
            // buttons can.
            builder.setCancelable(false)
            builder.setTitle(AppResources.guestDialogTitle)
            builder.setMessage(AppResources.guestDialogMessage)
            builder.setPositiveButton(AppResources.loginAction) { dialog, _ ->
                dialog.dismiss()
                // Playback is paused before login starts, so audio does not keep playing behind
                // the login flow.
                LfExoPlayerManager.getOrCreate().pausePlayback()
                LoginSdkManager.requestStart(act)
            }
            builder.setNegativeButton(AppResources.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            val dialog: Dialog = builder.create()
            dialog.show()
        }
    }
}
