package app.onboarding

import com.cynolin.laifufm.ui.onboarding.OnboardingStep

/**
 * The last spoken step (VUI_CREATE): hold-to-talk like VUI_WEEKEND, under its own message type;
 * the step submits its info (OnboardingStep.VUI_CREATE.submitInfo) before FIN.
 */
class VoiceCreateStep : VoiceWeekendStep() {
    override val step = OnboardingStep.VUI_CREATE

    override val dataMsgType: Byte = 5
}
