package app.onboarding

import com.cynolin.laifufm.ui.onboarding.OnboardingStep

/** The spoken plan step (VUI_PLAN): hold-to-talk like VUI_WEEKEND, under its own message type. */
class VoicePlanStep : VoiceWeekendStep() {
    override val step = OnboardingStep.VUI_PLAN

    override val dataMsgType: Byte = 4
}
