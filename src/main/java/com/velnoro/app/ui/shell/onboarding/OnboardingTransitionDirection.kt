package com.velnoro.app.ui.shell.onboarding

/** Which way an onboarding page slides in: none on the first page, forward to a later page, backward to an earlier one. */
enum class OnboardingTransitionDirection { None, Forward, Backward }
