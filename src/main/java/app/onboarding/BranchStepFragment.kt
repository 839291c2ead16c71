/*
 * Builds the onboarding branch step, which shows a title and two large stacked buttons. The first
 * button records a yes choice on the shared view model, but only after the activity's audio
 * permission request calls back. The second button records a no choice straight away.
 */
package app.onboarding

import android.widget.LinearLayout
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.centerLayoutHorizontal
import app.res.AppDrawables
import app.res.AppResources
import com.cynolin.laifufm.ui.onboarding.OnboardingAct
import com.cynolin.laifufm.ui.onboarding.OnboardingStep

class BranchStepFragment : OnboardingStepFragment() {

    override val step = OnboardingStep.BRANCH

    override fun LinearLayout.setupLayout() {
        addSpace(156)

        addTitle()
        addSpace(40)

        // The inner column has match-parent width and wrap-content height, so both buttons are
        // centred together as one group.
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            centerLayoutHorizontal()
        }
        column.addBigBtn(128, AppDrawables.branchYes, AppResources.branchYes).setOnClickListener { onYesClick() }
        column.addSpace(64)
        column.addBigBtn(80, AppDrawables.branchNo, AppResources.branchNo).setOnClickListener { onNoClick() }
        addView(column)
    }

    private fun onYesClick() {
        // Choosing this branch needs the audio permission first
        (requireActivity() as OnboardingAct).audioPermission.request(requireActivity()) { onConfirmed() }
    }

    /**
     * This runs only from the permission request's callback, so a yes choice is never recorded
     * before the request completes.
     */
    private fun onConfirmed() {
        viewModel.chooseBranch(true)
    }

    private fun onNoClick() {
        viewModel.chooseBranch(false)
    }
}
