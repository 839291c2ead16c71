/*
 * Shows app-update prompts in two ways: a one-shot custom dialog built from a stored ChannelList,
 * and an on-demand check that fetches app info and offers an update. setChannelList stores the
 * channel, and showUpdatePrompt reads it and clears it after showing, so the prompt appears only
 * if setChannelList ran first. checkUpdate runs on the fragment's view lifecycle scope and emits
 * the loading key before the fetch and null afterwards. Both paths open the market with the given
 * package or, when that is null, the host's own package name.
 */
package app.ui

import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.cynolin.laifufm.api.AppApi
import com.cynolin.laifufm.util.ChannelList
import com.cynolin.laifufm.util.UpdateInfo
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.BaseFragment
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.exceptionHandler
import com.github.dravedor.utils.ui.setDialogSize
import app.dialog.AlertBuilder
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerTextGravity
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getDrawableFrom
import app.lifecycle.fragment.launchContext
import app.lifecycle.fragment.mainDispatcher
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextLineHeight
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setTextSizeSp
import app.lifecycle.fragment.tintWithAttr
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import market.MarketLauncher
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import app.res.DimenRes
import app.theme.ThemeProvider

object UpdateDialogHelper {
    /**
     * Shared across calls: written by setChannelList, read by showUpdatePrompt and cleared there
     * once a dialog is shown.
     */
    private var channelList: ChannelList? = null

    /**
     * Returns true only when a dialog was shown. It returns false when no channel is stored, its
     * type is null, or the type is neither 0 nor 1; in those cases the stored channel is kept.
     */
    fun showUpdatePrompt(frag: BaseFragment): Boolean {
        val channel = channelList ?: return false
        val type = channel.type ?: return false
        if (type == 0 || type == 1) {
            // Type 0 hides the close icon and makes the dialog non-cancelable; type 1 shows the
            // icon and allows the dialog to be cancelled.
            val isSoftForce = type == 0
            // Starts as a no-op because the close icon's listener is built before the dialog
            // exists. The listener reads this variable at click time, so it picks up the real
            // dismiss assigned after show().
            var dismiss: (() -> Unit) = {}
            val contentView = LinearLayout(frag.hostContext).apply {
                layoutParams = ViewGroup.LayoutParams(dpToPx(270), dpToPx(360))
                orientation = LinearLayout.VERTICAL
                val padding16 = dpToPx(16)
                setPadding(padding16, padding16, padding16, padding16)
                setBackgroundResource(AppDrawables.dialogBackground)

                addView(ImageView(context).apply {
                    // ViewGroup.LayoutParams has no gravity, so this sets the container's gravity
                    layoutParams = ViewGroup.LayoutParams(-2, -2).apply {
                        gravity = Gravity.END
                    }
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    val closeIcon = AppDrawables.closeIcon
                    val tintedIcon = getDrawableFrom(closeIcon)!!
                    setImageDrawable(
                        tintedIcon.tintWithAttr(
                            AppColors.iconTint
                        )
                    )
                    setOnClickListener { dismiss.invoke() }
                    // INVISIBLE rather than GONE keeps the icon's space, so the title sits in the
                    // same place in both modes.
                    visibility = if (isSoftForce) View.INVISIBLE else View.VISIBLE
                })

                addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        -2, -2
                    ).apply {
                        topMargin = dpToPx(8)
                        bottomMargin = LayoutSpacing.gap()
                        gravity = Gravity.START
                    }
                    setTextSizeSp(24)
                    setTextLineHeight(36)
                    setBold()
                    setText(AppResources.updatePromptTitle)
                })

                addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        -2, 0, 1f
                    ).apply {
                        gravity = Gravity.START
                    }
                    setTextLineHeight(26)
                    text = channel.updateMessage
                })

                addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        dpToPx(216),
                        dpToPx(48)
                    ).apply {
                        topMargin = dpToPx(20)
                        bottomMargin = dpToPx(16)
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                    centerTextGravity()
                    setTextSizeRes(DimenRes.buttonTextSize)
                    setBold()

                    val bgColor = AppColors.buttonColor
                    val newColor = resolveColor(context, bgColor)

                    // Reuses the view's GradientDrawable if it has one, otherwise creates one.
                    // mutate() keeps the colour and radius changes from reaching other drawables
                    // that share its state.
                    val background = this.background as? GradientDrawable ?: GradientDrawable()
                    background.mutate()
                    background.setColor(newColor)
                    // A 40dp radius on a 48dp-high button is more than half its height, which
                    // gives fully rounded ends.
                    background.cornerRadius = dpToPx(40).asFloat()

                    this.background = background
                    setText(AppResources.updatePromptButton)
                    // The button does not dismiss the dialog, so after returning from the market
                    // the prompt is still open, including in the non-cancelable type 0 case.
                    setOnClickListener { openAppMarket(frag, channel.pkg) }
                })
            }

            val dialog = AlertBuilder(frag.requireContext(), ThemeProvider.current().dialogTheme())
                .apply {
                    setCancelable(!isSoftForce)
                    setView(contentView)
                }.create().apply {
                    show()
                    dismiss = { this.dismiss() }
                }
            // Matches the 270x360 dp size given to the content view.
            dialog.setDialogSize(dpToPx(270), dpToPx(360))
            // Makes the prompt one-shot: a second call returns false until setChannelList supplies
            // a channel again.
            channelList = null
            return true
        }
        return false
    }

    fun checkUpdate(frag: BaseFragment) {
        // Both values are captured before launching so the coroutine uses the config and handler
        // as they were at call time.
        val loadingKey = BaseActivity.config().loading
        val onError = exceptionHandler

        // Bound to the view lifecycle, so destroying the fragment's view cancels the fetch and no
        // toast or dialog follows.
        frag.viewLifecycleOwner.lifecycleScope.launch(launchContext()) {
            try {
                loadingKey?.let { EventViewModel.loadingFlow.emit(it) }
                val forCheckUpdate = AppApi.fetchAppInfo()
                withContext(mainDispatcher()) {
                    // Only hasNew == 0 counts as "no update"; any other value shows the update
                    // dialog with the fetched version.
                    if (forCheckUpdate.hasNew == 0) {
                        UiFactory.errorToast(AppResources.noUpdateMessage).show(frag)
                    } else {
                        AlertBuilder(frag.requireContext(), ThemeProvider.current().dialogTheme())
                            .apply {
                                setTitle(AppResources.updateDialogTitle)
                                setMessage(frag.getString(AppResources.updateDialogMessage, forCheckUpdate.version))
                                setPositiveButton(
                                    AppResources.updateDialogConfirm,
                                    UpdateClickListener(
                                        frag,
                                        forCheckUpdate
                                    )
                                )
                                setNegativeButton(
                                    AppResources.cancel,
                                    DismissClickListener
                                )
                            }.create().show()
                    }
                }
            } catch (e: Exception) {
                // If the scope was cancelled this rethrows the cancellation, so cancellation is
                // not passed to onError as an error.
                ensureActive()
                onError(e)
            } finally {
                // Runs after success and after errors alike, so the loading state set before the
                // fetch is always reset with null.
                loadingKey?.let { EventViewModel.loadingFlow.emit(null) }
            }
        }
    }

    /**
     * Falls back to the host's own package name when the channel gives no package.
     */
    private fun openAppMarket(frag: BaseFragment, pkg: String?) =
        MarketLauncher.openMarket(frag.hostContext, pkg ?: frag.hostContext.packageName)

    /**
     * Positive-button handler for checkUpdate's dialog: it dismisses the dialog first, then opens
     * the market for the fetched package or the host's own.
     */
    private class UpdateClickListener(
        private val frag: BaseFragment,
        private val info: UpdateInfo
    ) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            di?.dismiss()
            MarketLauncher.openMarket(frag.hostContext, info.pkg ?: frag.hostContext.packageName)
        }
    }

    /**
     * Holds no state, so one shared instance serves every dialog's negative button.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            di?.dismiss()
        }
    }

    /**
     * Passing null clears any pending prompt, so showUpdatePrompt then returns false.
     */
    fun setChannelList(channel: ChannelList?) {
        channelList = channel
    }
}
