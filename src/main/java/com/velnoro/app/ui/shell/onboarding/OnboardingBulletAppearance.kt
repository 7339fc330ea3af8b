package com.velnoro.app.ui.shell.onboarding

/** How one progress bullet of the onboarding's steps is drawn: the current step, a finished one, or one still ahead. */
enum class OnboardingBulletAppearance { Active, Completed, Inactive }
