package app.onboarding

import com.cynolin.laifufm.ui.onboarding.OnboardingStep

/** The second hobby step (GUI_HOBBY2): the same chips, with the skip option shown. */
class HobbyStep2 : HobbyStep() {
    override val step = OnboardingStep.GUI_HOBBY2

    override val skipEnabled = true
}
