package app.onboarding

import com.cynolin.laifufm.ui.onboarding.OnboardingStep

/**
 * The spoken plan step (VUI_PLAN): hold-to-talk like VUI_WEEKEND, under the same onboarding message
 * type; the server knows the question from the page of the step's v2/onboarding/index call.
 */
class VoicePlanStep : VoiceWeekendStep() {
    override val step = OnboardingStep.VUI_PLAN
}
