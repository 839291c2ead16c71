/*
 * Builds the final onboarding step and layers a full-screen animation over its content.
 * onCreateView wraps the base linear content in a FrameLayout, so setupView can find that content
 * as child 0 and add the overlay above it. setupView starts the recommend flow and lays out the
 * title, a hidden case view bound to the view model's state store, and a play button. Both a tap
 * on the play button and a play event from the case view start the welcome flow.
 */
package app.onboarding

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.addWeightedSpace
import app.lifecycle.fragment.centerLayoutParamsHorizontal
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppKeys
import app.res.AppResources
import app.res.DimenRes
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.Fit
import app.telrelor.VaCreateProgress
import app.ui.LayoutSpacing
import com.cynolin.laifufm.ui.home.side.VaCreateCaseView
import com.cynolin.laifufm.ui.onboarding.OnboardingStep
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FinStepFragment : OnboardingStepFragment() {

    override val step = OnboardingStep.FIN

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Wrap the linear content so a full-screen animation can be layered above it
        val root = FrameLayout(inflater.context)
        // -1 is MATCH_PARENT, so the wrapper fills its container.
        root.layoutParams = ViewGroup.LayoutParams(-1, -1)
        root.addView(super.onCreateView(inflater, container, savedInstanceState))
        return root
    }

    override fun setupView() {
        viewModel.startRecommendFlow()

        // The cast and getChildAt(0) depend on onCreateView having returned the FrameLayout with
        // the content as its first child.
        val root = requireView() as FrameLayout
        val content = root.getChildAt(0) as LinearLayout
        content.setupLayout()

        val video = RiveAnimationView(root.context)
        video.layoutParams = FrameLayout.LayoutParams(-1, -1)
        // The overlay view is added at once, but its animation resource is set only after a 600 ms
        // delay in the view-lifecycle scope.
        viewLifecycleScope.launch {
            delay(600)
            video.setRiveResource(AppKeys.finOverlay, fit = Fit.FILL)
        }
        // Touch pass-through lets taps reach the play button underneath the full-screen overlay.
        video.setTouchPassThrough(true)
        root.addView(video)
    }

    override fun LinearLayout.setupLayout() {
        addSpace(156)

        addTitle()

        val caseView = VaCreateCaseView(context).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = 148.dpToPx()
                centerLayoutParamsHorizontal()
            }
            // INVISIBLE still reserves the view's space in the column, unlike GONE, so the layout
            // below does not shift when it appears.
            visibility = View.INVISIBLE
        }
        addView(caseView)
        viewModel.stateStore.observeLifecycle(this@FinStepFragment, caseView)
        caseView.onPlay = { progress -> onPlayEvent(progress) }

        // The weighted space pushes the play button and the 24 dp bottom gap to the bottom of the
        // screen.
        addWeightedSpace()

        val playButton = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }

        val playAnimation = RiveAnimationView(playButton.context).apply {
            layoutParams = FrameLayout.LayoutParams(64.dpToPx(), 64.dpToPx()).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            setRiveResource(AppKeys.playButton, fit = Fit.FILL)
            setTouchPassThrough(true)
        }
        playButton.addView(playAnimation)

        val label = TextView(playButton.context).apply {
            layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
                // FrameLayout stacks its children, so the label is moved below the 64 dp animation
                // by that height plus the standard top padding.
                topMargin = 64.dpToPx() + LayoutSpacing.paddingTop()
                gravity = Gravity.CENTER_HORIZONTAL
            }
            setTextSizeRes(DimenRes.bodyText)
            setText(AppResources.finPlay)
        }
        playButton.addView(label)

        playButton.setOnClickListener { onPlayClick() }
        addView(playButton)
        addSpace(24)
    }

    private fun onPlayClick() {
        viewModel.startWelcomeFlow()
    }

    /**
     * The progress argument is ignored, so any play event leads to the same welcome flow as the
     * button.
     */
    private fun onPlayEvent(progress: VaCreateProgress?) {
        viewModel.startWelcomeFlow()
    }
}
