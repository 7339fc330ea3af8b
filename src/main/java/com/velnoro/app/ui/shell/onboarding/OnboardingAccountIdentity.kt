package com.velnoro.app.ui.shell.onboarding

/** Identity of the signed-in account. */
data class OnboardingAccountIdentity(
    val displayName: String,
    val email: String?,
    val avatarUrl: String?,
)
