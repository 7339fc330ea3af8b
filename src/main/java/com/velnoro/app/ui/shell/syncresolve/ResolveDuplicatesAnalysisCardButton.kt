/*
 * Draws a full-width, clickable card row with an icon tile on the left and a label above
 * supporting text on the right. Its colours come from a private mapping keyed by tone and by a
 * resolved visual state. The caller can pin that state. Otherwise it follows pointer hover, read
 * from the interaction source that the click and focus modifiers share. When disabled, the card
 * stays visible at half opacity and stops responding to clicks, focus and the hand cursor.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
fun ResolveDuplicatesAnalysisCardButton(
    label: String,
    supportingText: String,
    icon: ImageVector,
    tone: ResolveDuplicatesAnalysisCardButtonTone,
    modifier: Modifier = Modifier,
    state: ResolveDuplicatesAnalysisCardButtonState? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A single remembered source is passed to both clickable and focusable, so hover seen by
    // either feeds isHovered and survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Without an explicit state, the hover state of the button decides.
    val resolvedState = state ?: if (isHovered) {
        ResolveDuplicatesAnalysisCardButtonState.Hover
    } else {
        ResolveDuplicatesAnalysisCardButtonState.Default
    }
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    val colors = resolveDuplicatesAnalysisCardButtonColors(tone = tone, state = resolvedState)
    // Order matters here: the background is drawn before the padding, so the padding sits inside
    // the rounded coloured shape. The caller's modifier comes first so its own sizing or padding
    // wraps the whole card. The indication is null, so the hover background change is the only
    // visual feedback.
    val focusModifier = modifier
        .then(Modifier.fillMaxWidth())
        .alpha(if (enabled) 1f else 0.5f)
        .background(color = colors.background, shape = RoundedCornerShape(size = radii.spacingLg))
        .pointerHoverIcon(icon = if (enabled) PointerIcon.Hand else PointerIcon.Default)
        .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
        .focusable(enabled = enabled, interactionSource = interactionSource)
        .semantics { contentDescription = "$label, $supportingText" }
        .padding(all = spacing.space12)

    // Top alignment keeps the icon tile level with the label when the supporting text wraps onto
    // several lines.
    Row(
        modifier = focusModifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(space = spacing.space8),
    ) {
        Box(
            modifier = Modifier
                .size(size = spacing.space32)
                .background(color = colors.iconBackground, shape = RoundedCornerShape(size = radii.spacingMd)),
            contentAlignment = Alignment.Center,
        ) {
            // No description is set here because the row semantics already carry the label and
            // supporting text.
            TangleIcon(
                imageVector = icon,
                contentDescription = null,
                size = TangleIconSize.Icon24,
                tint = colors.icon,
            )
        }

        // Weight 1f gives the text column all width left after the fixed tile and the spacing, so
        // long text wraps instead of pushing the tile.
        Column(
            modifier = Modifier.weight(weight = 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TangleText(
                text = label,
                style = TangleDesignSystem.typography.label,
                color = colors.label,
            )
            TangleText(
                text = supportingText,
                style = TangleDesignSystem.typography.body,
                color = colors.supportingText,
            )
        }
    }
}

/**
 * The state only changes the card background: Hover picks one tone and any other state picks the
 * other. The tile, label, supporting text and icon colours depend on the tone alone. For example,
 * Neutral with Hover gives a tone6 background against a tone7 tile. Brand with Hover gives tone9
 * for both, so the tile merges into the hovered card.
 */
private fun resolveDuplicatesAnalysisCardButtonColors(
    tone: ResolveDuplicatesAnalysisCardButtonTone,
    state: ResolveDuplicatesAnalysisCardButtonState,
): AnalysisCardButtonColors {
    return when (tone) {
        ResolveDuplicatesAnalysisCardButtonTone.Neutral -> AnalysisCardButtonColors(
            background = if (state == ResolveDuplicatesAnalysisCardButtonState.Hover) {
                DesignColors.ContrastTheme.ContrastPrimary.tone6
            } else {
                DesignColors.ContrastTheme.ContrastPrimary.tone5
            },
            iconBackground = DesignColors.ContrastTheme.ContrastPrimary.tone7,
            label = DesignColors.DarkTheme.DarkPrimary.tone1,
            supportingText = DesignColors.DarkTheme.DarkPrimary.tone6,
            icon = DesignColors.DarkTheme.DarkPrimary.tone1,
        )

        ResolveDuplicatesAnalysisCardButtonTone.Brand -> AnalysisCardButtonColors(
            background = if (state == ResolveDuplicatesAnalysisCardButtonState.Hover) {
                DesignColors.ContrastTheme.ContrastSecondary.tone9
            } else {
                DesignColors.ContrastTheme.ContrastSecondary.tone8
            },
            iconBackground = DesignColors.ContrastTheme.ContrastSecondary.tone9,
            label = DesignColors.DarkTheme.DarkPrimary.tone1,
            supportingText = DesignColors.DarkTheme.DarkSecondary.tone3,
            icon = DesignColors.DarkTheme.DarkPrimary.tone1,
        )
    }
}
