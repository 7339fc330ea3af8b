package com.velnoro.app.ui.shell.onboarding

import androidx.compose.runtime.Immutable

/** Compose-level shape for the signed-in account chip. */
@Immutable
data class OnboardingAccountChipUi(
    val displayName: String,
    val email: String?,
    val avatarUrl: String?,
)
