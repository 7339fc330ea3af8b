package com.velnoro.app.ui.shell.onboarding

/** The tone of the footer's helper text: a plain note, or an error that is announced. */
enum class OnboardingFooterHelperTone { Neutral, Error }
