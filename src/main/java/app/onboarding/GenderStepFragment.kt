/*
 * Builds a single-choice step whose options come from the view model's extInfo, shown as labels in
 * a flex layout, with a next button that starts disabled. Tapping a label replaces selectedIds
 * with that item's id, enables the button, and restyles every label so that only the tapped one
 * looks selected.
 */
package app.onboarding

import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.addWeightedSpace
import app.ui.LayoutSpacing
import app.ui.extractId
import app.ui.extractName
import com.cynolin.laifufm.ui.onboarding.OnboardingStep
import kotlinx.coroutines.flow.MutableStateFlow

class GenderStepFragment : OnboardingStepFragment() {

    override val step = OnboardingStep.GUI_GENDER

    override fun LinearLayout.setupLayout() {
        addSpace(156)
        addTitle()
        addSpace(118)

        // Every label is kept here so that each click can restyle all options, not just the tapped
        // one.
        val labels = mutableListOf<TextView>()
        val buttonState = MutableStateFlow(OnboardingState.DISABLE)
        val flexLayout = addFlexLayout(LayoutSpacing.gap(), LayoutSpacing.gap())
        for (item in viewModel.extInfo) {
            flexLayout.addLabel(item.extractName()).apply {
                labels.add(this)

                // Single choice: keep only the tapped option selected
                setOnClickListener {
                    viewModel.selectedIds.clear()
                    viewModel.selectedIds.add(item.extractId())

                    buttonState.value = OnboardingState.OK
                    labels.forEach { it.styleOption(it === this) }
                }
            }
        }

        addWeightedSpace()
        addStateButton(buttonState)
        addSpace(24)
    }
}
