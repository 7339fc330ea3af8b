/*
 * Immutable description of one onboarding footer button, defaulting to an enabled, non-loading,
 * filled, brand-toned button without icons or test tag.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone

/**
 * Equality includes onClick, so a freshly allocated lambda makes otherwise identical models
 * unequal.
 */
@Immutable
data class OnboardingFooterButton(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val loading: Boolean = false,
    val appearance: TangleButtonAppearance = TangleButtonAppearance.Filled,
    val tone: TangleButtonTone = TangleButtonTone.Brand,
    val leadingIcon: ImageVector? = null,
    val trailingIcon: ImageVector? = null,
    val testTag: String? = null,
)
