/*
 * Acts as the base for onboarding step screens: each subclass names its step and builds its
 * content with the LinearLayout helpers here, all sharing the activity-scoped OnboardingViewModel.
 * When a step becomes the shown one, on resume or when unhidden, it writes its step into stepFlow.
 * The next button and the end of speech both call refreshStep, which asks the view model to
 * advance from that step. The helpers add a title from infoFlow, chip labels in a flex layout, a
 * round next button driven by a state flow, and an auto-focused text field, all styled through one
 * rounded-background routine.
 */
package app.onboarding

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerLayoutParamsHorizontal
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.setupEditText
import app.lifecycle.fragment.setTextLineHeight
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setTextSizeSp
import app.res.AppColors
import app.res.AppDrawables
import app.res.DimenRes
import app.ui.LayoutSpacing
import app.util.PermissionRequester
import com.cynolin.laifufm.ui.onboarding.OnboardingAct
import com.cynolin.laifufm.ui.onboarding.OnboardingStep
import com.github.dravedor.utils.ui.BaseFragment
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.google.android.flexbox.FlexboxLayout
import kotlinx.coroutines.flow.StateFlow

abstract class OnboardingStepFragment : LinearLayoutFragment(), VoiceButtonHost {

    /**
     * activityViewModels gives every step fragment of the same activity one shared instance, so
     * selections made in one step are seen by later steps.
     */
    val viewModel: OnboardingViewModel by activityViewModels()

    abstract val step: OnboardingStep

    override val fragment: Fragment get() = this

    /**
     * This getter and doOnSpeak cast the activity, so these fragments work only inside
     * OnboardingAct and throw otherwise.
     */
    override val permissionRequester: PermissionRequester get() = (requireActivity() as OnboardingAct).audioPermission

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)?.also {
            it.setHorizontalPaddingDp(40)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only a fragment that is both visible and just shown publishes its step.
        if (isVisible && !hidden) viewModel.stepFlow.value = step
    }

    override fun onResume() {
        super.onResume()
        // Hidden fragments resume along with the activity, so the isHidden check keeps them from
        // overwriting the step of the one on screen.
        if (!isHidden) viewModel.stepFlow.value = step
    }

    /**
     * While speech is active, the activity's player is stopped; when speech ends, the step
     * advances as if next had been tapped.
     */
    override fun doOnSpeak(speaking: Boolean) {
        if (speaking) (requireActivity() as OnboardingAct).player.player.stop()
        else refreshStep()
    }

    fun refreshStep() {
        viewModel.advanceStep(step)
    }

    fun LinearLayout.addTitle(): TextView {
        val view = TextView(context).apply {
            setTextSizeSp(24).setBold()
            setTextLineHeight(36)
            // The title falls back to empty text when infoFlow has no value, and it is read once,
            // not updated later.
            text = viewModel.infoFlow.value?.text.orEmpty()
        }
        addView(view)
        return view
    }

    fun FlexboxLayout.addLabel(label: String): TextView {
        return FlexLayoutHelper.addLabel(this, label)
    }

    fun LinearLayout.addFlexLayout(spaceH: Int, spaceV: Int): FlexboxLayout {
        return FlexLayoutHelper.createFlexLayout(this, spaceH, spaceV)
    }

    fun TextView.styleOption(selected: Boolean) {
        FlexLayoutHelper.run { applyChipStyle(selected) }
    }

    fun LinearLayout.addStateButton(btnState: StateFlow<OnboardingState>): ImageView {
        val view = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(48.dpToPx(), 48.dpToPx()).centerLayoutParamsHorizontal()
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setOnClickListener { refreshStep() }

            // Collection is tied to the view lifecycle at STARTED, so the button always shows the
            // flow's latest state when the step is on screen.
            viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
                btnState.collect { state ->
                    when (state) {
                        // DISABLE and LOADING differ only in their icon and both turn clicks off;
                        // only OK makes the button clickable and accent-coloured.
                        OnboardingState.DISABLE -> {
                            setCornerBackground(AppColors.inputBackground, 48)
                            isClickable = false
                            setImageResource(AppDrawables.nextDisabled)
                        }

                        OnboardingState.LOADING -> {
                            setCornerBackground(AppColors.inputBackground, 48)
                            isClickable = false
                            setImageResource(AppDrawables.nextLoading)
                        }

                        OnboardingState.OK -> {
                            setCornerBackground(AppColors.accent, 48)
                            isClickable = true
                            setImageResource(AppDrawables.nextOk)
                        }
                    }
                }
            }
        }
        addView(view)
        return view
    }

    fun LinearLayout.createEditText(@StringRes hint: Int): EditText {
        val text = EditText(context).apply {
            setCornerBackground(AppColors.inputBackground, 16)
            setTextSizeRes(DimenRes.bodyText)
            val padding = LayoutSpacing.padding()
            setPadding(padding, padding, padding, padding)
            setHint(hint)
            setHintTextColor(AppColors.hintText.getColorRes())
            inputType = InputType.TYPE_CLASS_TEXT
            setupEditText()

            // Focus the field and open the keyboard once it is laid out
            postDelayed({
                requestFocus()
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
            }, 150)
        }
        addView(text)
        return text
    }

    // Reuses an existing GradientDrawable background or creates one, then tints and rounds it
    private fun View.setCornerBackground(colorRes: Int, radiusDp: Int) {
        val color = context.resolveColor(colorRes)
        val drawable = background as? GradientDrawable ?: GradientDrawable()
        // mutate gives this drawable its own state, so recolouring one view does not change others
        // that share the same constant state.
        drawable.mutate()
        drawable.setColor(color)
        // The radius is given in dp and converted to pixels. For example, radius 48 on the 48 dp
        // next button exceeds half its size, so the button draws as a circle.
        drawable.setCornerRadius(radiusDp.dpToPx().asFloat())
        background = drawable
    }
}
