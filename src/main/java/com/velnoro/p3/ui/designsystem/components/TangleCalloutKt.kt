/*
 * Draws a full-width bordered row with a status icon, body text and an optional trailing slot,
 * styled by an appearance. The composable gets its border colour, icon and tint from toVisuals,
 * and its spacing, stroke width, corner radius and type from TangleDesignSystem. toVisuals is a
 * when expression with no else branch, so a new appearance value will not compile until it gets a
 * branch there.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Palettes

/**
 * The text colour is one fixed dark-theme tone for every appearance; only the border and icon
 * change.
 */
@Composable
fun TangleCallout(
    text: String,
    modifier: Modifier = Modifier,
    appearance: TangleCalloutAppearance = TangleCalloutAppearance.Info,
    content: (@Composable () -> Unit)? = null,
) {
    val spacing = TangleDesignSystem.spacing
    val visuals = appearance.toVisuals()

    // The border comes before the padding, so the stroke sits on the outer edge and the padding
    // insets the content inside it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .border(
                width = TangleDesignSystem.strokes.border,
                color = visuals.border,
                shape = RoundedCornerShape(TangleDesignSystem.radii.container),
            )
            .padding(horizontal = spacing.space12, vertical = spacing.space8),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription marks the icon as decorative, leaving the text to carry the
        // meaning.
        TangleIcon(
            icon = visuals.icon,
            contentDescription = null,
            size = TangleIconSize.Icon20,
            tint = visuals.iconTint,
        )
        // weight(1f) gives the text whatever width the icon and slot leave over, and the minimum
        // width stops it collapsing to zero.
        TangleText(
            text = text,
            modifier = Modifier
                .weight(1f)
                .widthIn(min = spacing.space1),
            style = TangleDesignSystem.typography.body,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
        )
        // When content is null nothing is emitted, so only the icon and text share the row.
        content?.invoke()
    }
}

/** Maps a callout appearance to its border colour, icon and icon tint. */
fun TangleCalloutAppearance.toVisuals(): TangleCalloutVisuals = when (this) {
    // Info uses tone24 for its border and tints its icon from its own scale; the other three use
    // tone10 borders and contrast-theme tints.
    TangleCalloutAppearance.Info -> TangleCalloutVisuals(
        border = Palettes.InfoScale.tone24,
        icon = AppIcons.info(),
        iconTint = Palettes.InfoScale.tone22,
    )
    TangleCalloutAppearance.Warning -> TangleCalloutVisuals(
        border = Palettes.WarningScale.tone10,
        icon = AppIcons.warning(),
        iconTint = DesignColors.ContrastTheme.ContrastBackground.tone1,
    )
    TangleCalloutAppearance.Error -> TangleCalloutVisuals(
        border = Palettes.ErrorScale.tone10,
        icon = AppIcons.warningOctagon(),
        iconTint = DesignColors.ContrastTheme.ContrastSurface.tone6,
    )
    TangleCalloutAppearance.Success -> TangleCalloutVisuals(
        border = Palettes.SuccessScale.tone10,
        icon = AppIcons.checkCircle(),
        iconTint = DesignColors.ContrastTheme.ContrastTertiary.tone3,
    )
}
