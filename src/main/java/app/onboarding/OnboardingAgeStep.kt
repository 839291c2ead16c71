/*
 * Shows the single-choice onboarding step that asks for age. Each option from viewModel.extInfo
 * becomes a chip. Tapping a chip stores its id and enables the state button.
 */
package app.onboarding

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.addWeightedSpace
import app.lifecycle.fragment.dpToPx
import app.ui.LayoutSpacing
import app.ui.extractId
import app.ui.extractName
import com.cynolin.laifufm.ui.onboarding.OnboardingStep
import kotlinx.coroutines.flow.MutableStateFlow

class OnboardingAgeStep : OnboardingStepFragment() {
    override val step = OnboardingStep.AGE

    override fun LinearLayout.setupLayout() {
            // 延迟收起软键盘
            postDelayed({
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(windowToken, 0)
            }, 150L)
            addSpace(156)
            addTitle()
            addSpace(50 + 32)
            val options = ArrayList<TextView>()
            // The button starts disabled and stays so until an option is tapped. If extInfo is
            // empty, it is never enabled.
            val getNowState = MutableStateFlow(OnboardingState.DISABLE)
            val flexLayout = addFlexLayout(LayoutSpacing.itemGap(), dpToPx(24))
            viewModel.extInfo.forEach { option ->
                val view = flexLayout.addLabel(option.extractName())
                options.add(view)
                view.setOnClickListener {
                    viewModel.selectedIds.run {
                        // Clearing before adding keeps at most one id selected, which makes the
                        // choice single-select.
                        clear()
                        add(option.extractId())
                    }
                    getNowState.value = OnboardingState.OK
                    // Every option is restyled on each tap, and only the tapped view gets the
                    // selected look.
                    options.forEach { it.styleOption(it == view) }
                }
            }
            addWeightedSpace()
            addStateButton(getNowState)
            addSpace(24)
    }
}
