package app.onboarding

import com.cynolin.laifufm.ui.onboarding.OnboardingStep

/**
 * The last spoken step (VUI_CREATE): hold-to-talk like VUI_WEEKEND, under the same onboarding
 * message type; the step submits its info (OnboardingStep.VUI_CREATE.submitInfo) before FIN.
 */
class VoiceCreateStep : VoiceWeekendStep() {
    override val step = OnboardingStep.VUI_CREATE
}
