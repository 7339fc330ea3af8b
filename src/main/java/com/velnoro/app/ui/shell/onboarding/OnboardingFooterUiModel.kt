/*
 * Immutable onboarding footer state: optional button slots, an account chip, bullet lists and
 * helper text with its tone.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.runtime.Immutable

/**
 * By default it holds no buttons, bullets or helper text, and reserves no helper space.
 */
@Immutable
data class OnboardingFooterUiModel(
    val back: OnboardingFooterButton? = null,
    val extraSecondary: OnboardingFooterButton? = null,
    val extraSecondaryAccount: OnboardingAccountChipUi? = null,
    val secondary: OnboardingFooterButton? = null,
    val primary: OnboardingFooterButton? = null,
    val bulletAppearances: List<OnboardingBulletAppearance> = emptyList(),
    val bulletKeys: List<String> = emptyList(),
    val helperText: String? = null,
    val helperTextTone: OnboardingFooterHelperTone = OnboardingFooterHelperTone.Neutral,
    val reserveHelperTextSpace: Boolean = false,
)
