package app.onboarding

/** State of a step's next button: greyed out, waiting for the server, or ready. */
enum class OnboardingState { DISABLE, LOADING, OK }
