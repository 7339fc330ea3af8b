package com.velnoro.app.ui.shell.compact.library

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Colour roles of the compact Library screens and their top bar, from the design system's roles. */
object CompactLibraryColors {
    val brandNeutral = DesignColors.Text.Neutral.primary
    val textPrimary = DesignColors.Text.Neutral.primary
    val textSecondary = DesignColors.Text.Neutral.secondary
    val inkMuted = DesignColors.Text.Neutral.muted
    val fillDisabled = DesignColors.Text.Neutral.tertiary
    val fillSelected = DesignColors.Text.Accent.primary
    val toSave = DesignColors.Text.Accent.primary
    val actionTint = DesignColors.Icon.Neutral.primary
    val chevron = DesignColors.Icon.Neutral.tertiary
    val avatarContent = DesignColors.Icon.Neutral.onAccent
    val avatarBackground = DesignColors.Icon.Accent.primary
    val gradientStart = DesignColors.Background.Brand.selected
    val cardBackground = DesignColors.Background.Neutral.surfaceSubtle
    val tileBackground = DesignColors.Background.Neutral.surfaceHighlight
    val fillHover = DesignColors.Background.Neutral.surfaceHover
    val barBackground = DesignColors.Background.Neutral.surface.copy(alpha = 0.94f)
    val fillPressed = DesignColors.Border.Neutral.divider
}
