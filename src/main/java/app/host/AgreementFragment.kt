/*
 * Shows a bottom sheet where the user must tick an agreement checkbox before moving on to the
 * voice sample dialog. A single boolean state flow, agreedFlow, drives two things: the checkbox
 * image and the confirm button's toggle style. Both collect it while the view lifecycle is at
 * least STARTED, and tapping the checkbox row flips it. The agreement title and link are fetched
 * in the background under a loading indicator, then bound on the main thread. Confirming while
 * agreed records the consent in local data, opens VoiceSampleDialog and dismisses this sheet.
 */
package app.host

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.lifecycle.fragment.AppDispatchers
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.centerLayoutHorizontal
import app.lifecycle.fragment.centerLayoutParamsHorizontal
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.centerTextHorizontal
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import app.res.DimenRes
import app.ui.LayoutSpacing
import app.ui.UiFactory.setToggleStyle
import app.ui.UiFactory.styleAsButton
import com.cynolin.laifufm.api.HostApi
import com.cynolin.laifufm.ui.web.WebLp
import com.cynolin.laifufm.util.LocalData
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.exceptionHandler
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AgreementFragment : BaseBottomSheetDialog() {

    /**
     * Resize lets the window shrink around the soft keyboard, and the hidden state keeps the
     * keyboard closed when the sheet opens.
     */
    override val softInputMode: Int
        get() = SOFT_INPUT_ADJUST_RESIZE or SOFT_INPUT_STATE_HIDDEN

    /**
     * Starts false, so the confirm button begins in its toggled-off style and ignores taps until
     * the row is tapped once; each tap inverts it, so an even number of taps leaves it false
     * again.
     */
    private val agreedFlow = MutableStateFlow(false)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dpToPx(16), 0, dpToPx(20))
            centerLayoutHorizontal()

            addView(TextView(context).apply {
                setText(AppResources.agreementDialogTitle)
                setTextSizeRes(DimenRes.titleTextSize).setBold()
                centerTextHorizontal()
            })

            addSpace(24)
            addView(LinearLayout(context).apply {
                layoutParams = centerLayoutParamsHorizontal(
                    LinearLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT
                    )
                )
                orientation = LinearLayout.HORIZONTAL
                centerLayoutVertical()

                addView(ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(dpToPx(20), dpToPx(20))
                    // Collection restarts each time the view lifecycle reaches STARTED, and a
                    // StateFlow hands the collector its current value first, so the icon matches
                    // agreedFlow after returning to the screen.
                    viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
                        agreedFlow.collect { agreed ->
                            setImageResource(if (agreed) AppDrawables.checkboxChecked else AppDrawables.checkboxUnchecked)
                        }
                    }
                })
                // The listener sits on the whole horizontal row, so tapping either the icon or the
                // label toggles agreement.
                setOnClickListener { view -> onAgreementClick(view) }

                addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT
                    )
                    setPadding(
                        LayoutSpacing.smallGap(),
                        paddingTop,
                        paddingRight,
                        paddingBottom
                    )
                    setTextSizeRes(DimenRes.bodyTextSize)
                    setText(AppResources.agreementCheckLabel)
                    setTextColorRes(AppColors.secondaryText)
                })

                addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT
                    )
                    setTextSizeRes(DimenRes.bodyTextSize)
                    // Read once before launching; when loading is null, no loading event is
                    // emitted at either end.
                    val loading = BaseActivity.config().loading
                    val onError = exceptionHandler
                    // Loads the agreement title and link, showing the loading state meanwhile
                    viewLifecycleScope.launch(AppDispatchers.background()) {
                        try {
                            // Paired with the finally block, which emits null to clear the
                            // indicator whether loading succeeded or failed.
                            if (loading != null) EventViewModel.loadingFlow.emit(loading)
                            val apiPageMetaData = HostApi.getPageMetaData(5)
                            // A missing page_meta_5 throws a NullPointerException, which the catch
                            // hands to the error handler just like a request failure.
                            val apiPageMeta = apiPageMetaData.page_meta_5!!
                            withContext(AppDispatchers.main()) {
                                text = apiPageMeta.agreementTitle
                                // Once this listener exists, taps on the link text open the web
                                // page instead of toggling the checkbox row.
                                setOnClickListener {
                                    WebLp(apiPageMeta.agreementUrl).launch()
                                }
                            }
                        } catch (e: Exception) {
                            // Catching Exception also catches CancellationException; ensureActive
                            // rethrows it when the scope is cancelled, so a destroyed view is not
                            // reported as an error.
                            ensureActive()
                            onError(e)
                        } finally {
                            if (loading != null) EventViewModel.loadingFlow.emit(null)
                        }
                    }
                })
            })
            addSpace(24)

            addView(TextView(context).apply {
                layoutParams =
                    LinearLayout.LayoutParams(dpToPx(310), dpToPx(48))
                styleAsButton()
                setText(AppResources.agreementConfirm)
                viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
                    agreedFlow.collect { agreed ->
                        setToggleStyle(!agreed)
                    }
                }
                setOnClickListener { view -> onCreateHostClick(view) }
            })
        }
    }

    private fun onAgreementClick(view: View) {
        // The update inverts the current value atomically, so both collectors observe every
        // change.
        agreedFlow.update { !it }
    }

    private fun onCreateHostClick(view: View) {
        // Taps made before agreeing are silently ignored.
        if (agreedFlow.value) {
            // The consent flag is saved before the next dialog opens.
            LocalData.updateSaveHint {
                voiceAgreement = true
            }
            // Shown on the parent manager because this sheet is dismissed right after.
            VoiceSampleDialog().show(parentFragmentManager, "create_host_enter")
            dismiss()
        }
    }
}
