/*
 * Shows one line of an analysis card: a size-20 icon beside body text that can wrap, both tinted
 * from an appearance value. Two private extension functions turn that value into the text color
 * and the icon color. Each is an exhaustive when over the same four cases.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.TangleIconSize

/**
 * The appearance defaults to Match. The caller's modifier is extended with fillMaxWidth, so the
 * row always spans its parent.
 */
@Composable
fun AnalysisCardMatchingDescription(
    text: String,
    icon: ImageVector,
    appearance: AnalysisCardMatchingDescriptionAppearance = AnalysisCardMatchingDescriptionAppearance.Match,
    modifier: Modifier = Modifier,
) {
    // Top alignment keeps the icon level with the first line when the text wraps onto several
    // lines.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap),
        verticalAlignment = Alignment.Top,
    ) {
        TangleIcon(icon, null, size = TangleIconSize.Icon20, tint = appearance.iconColor())
        // Weight 1f gives the text all the width left after the icon and the gap, so long text
        // wraps instead of pushing the icon out.
        TangleText(
            text = text,
            modifier = Modifier.weight(1f),
            style = TangleDesignSystem.typography.body,
            color = appearance.textColor(),
        )
    }
}

/**
 * Colors come from the dark theme palette whatever the system theme is. For Match the text uses
 * primary tone1 while the icon uses tertiary tone1. The other three cases give text and icon the
 * same color.
 */
private fun AnalysisCardMatchingDescriptionAppearance.textColor() =
    when (this) {
        AnalysisCardMatchingDescriptionAppearance.Match -> DesignColors.DarkTheme.DarkPrimary.tone1
        AnalysisCardMatchingDescriptionAppearance.CloseMatch -> DesignColors.DarkTheme.DarkTertiary.tone2
        AnalysisCardMatchingDescriptionAppearance.Differ -> DesignColors.DarkTheme.DarkTertiary.tone3
        AnalysisCardMatchingDescriptionAppearance.Missing -> DesignColors.DarkTheme.DarkPrimary.tone6
    }

private fun AnalysisCardMatchingDescriptionAppearance.iconColor() =
    when (this) {
        AnalysisCardMatchingDescriptionAppearance.Match -> DesignColors.DarkTheme.DarkTertiary.tone1
        AnalysisCardMatchingDescriptionAppearance.CloseMatch -> DesignColors.DarkTheme.DarkTertiary.tone2
        AnalysisCardMatchingDescriptionAppearance.Differ -> DesignColors.DarkTheme.DarkTertiary.tone3
        AnalysisCardMatchingDescriptionAppearance.Missing -> DesignColors.DarkTheme.DarkPrimary.tone6
    }
