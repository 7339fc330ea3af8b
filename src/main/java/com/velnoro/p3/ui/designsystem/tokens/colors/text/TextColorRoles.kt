package com.velnoro.p3.ui.designsystem.tokens.colors.text

import androidx.compose.ui.graphics.Color
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Text colours by emphasis, from the most prominent to the faintest. */
class ExtendedTextColors(val textPrimary: Color, val textSecondary: Color, val textTertiary: Color, val textFaint: Color)

val tangleExtendedColors = ExtendedTextColors(
    textPrimary = DesignColors.Text.Neutral.primary,
    textSecondary = DesignColors.Text.Neutral.secondary,
    textTertiary = DesignColors.Text.Neutral.tertiary,
    textFaint = DesignColors.Text.Neutral.muted,
)

/** Text colours of status lines. */
class StatusTextColors(val textMuted: Color)

val tangleStatusColors = StatusTextColors(textMuted = DesignColors.Text.Neutral.muted)
