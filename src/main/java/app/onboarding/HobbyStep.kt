/*
 * Onboarding step that shows each option in viewModel.extInfo as a tappable label in a flex grid,
 * and toggles that option's id in the shared viewModel.selectedIds set. Every tap recomputes a
 * MutableStateFlow that drives the bottom state button, so the button is enabled only while at
 * least one id is selected. Subclasses can set skipEnabled to show a skip text under the grid.
 */
package app.onboarding

import android.widget.LinearLayout
import androidx.core.view.isVisible
import app.ui.LayoutSpacing
import app.ui.binding.ScrollContentBinding
import app.ui.extractId
import app.ui.extractName
import app.host.disableClipping
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.onboarding.OnboardingStep
import kotlinx.coroutines.flow.MutableStateFlow

open class HobbyStep : OnboardingStepFragment() {
    override val step = OnboardingStep.GUI_HOBBY1

    /**
     * Subclasses override this to true to show the skip text; the base step has no skip.
     */
    open val skipEnabled = false

    override fun LinearLayout.setupLayout() {
        val layout = this
        val binding = ScrollContentBinding.inflate(layoutInflater, layout, true)

        // Title
        binding.itemsLayout.addTitle()

        // Starts as DISABLE because nothing is selected yet. The button added below reads this
        // same flow, so writes made in the click handlers change the button.
        val nextButtonState = MutableStateFlow(OnboardingState.DISABLE)

        // Options grid
        val gridContainer = binding.contentLayout
        val grid = gridContainer.addFlexLayout(
            spaceH = LayoutSpacing.gap(),
            spaceV = LayoutSpacing.gap(),
        )

        viewModel.extInfo.forEach { option ->
            val label = grid.addLabel(option.extractName())
            label.setOnClickListener {
                // True when the id was not yet selected, meaning this tap selects it. For example,
                // a first tap on an option gives true and adds the id, and a second tap gives
                // false and removes it.
                val selected = option.extractId() !in viewModel.selectedIds
                if (selected) {
                    viewModel.selectedIds.add(option.extractId())
                } else {
                    viewModel.selectedIds.remove(option.extractId())
                }

                // Update enabled state
                nextButtonState.value = if (viewModel.selectedIds.isNotEmpty()) OnboardingState.OK else OnboardingState.DISABLE

                // Styles the label with the value computed before the set changed, which matches
                // the option's new state.
                label.styleOption(selected)
            }
        }

        // Next button
        val buttonContainer = binding.bottomBar
        buttonContainer.addStateButton(nextButtonState)

        // Skip option
        if (skipEnabled) {
            layout.disableClipping()
            binding.root.disableClipping()

            val skipView = binding.bottomText
            skipView.styleOption(false)
            skipView.isVisible = true
            skipView.setOnClickListener {
                // Real choices are kept as they are. Only an empty set gets this fixed entry, so
                // refreshStep always sees at least one selected id after skip.
                if (viewModel.selectedIds.isEmpty()) {
                    viewModel.selectedIds.add("都不感兴趣")
                }
                refreshStep()
                ClickReporter.instance.reportNoticeClick(9)
            }
        }
    }
}
