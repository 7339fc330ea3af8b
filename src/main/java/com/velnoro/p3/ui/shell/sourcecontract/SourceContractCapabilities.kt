/*
 * Renders a row of one or two bordered cards that list source capabilities, each entry an icon
 * beside a text label. SourceContractCapabilities decides which cards appear and how wide each one
 * is, then passes each list to CapabilityCard. CapabilityCard draws a title and one row per entry.
 * The isSupported flag is the only thing that changes the styling: supported entries get larger
 * icons, bigger type, wider spacing and primary text colour, and unsupported ones get a smaller,
 * muted variant. Both cards take their spacing, typography, stroke and radius values from the
 * shared design-system tokens.
 */
package com.velnoro.p3.ui.shell.sourcecontract

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
fun SourceContractCapabilities(
    supported: List<SourceContractCapability>,
    unsupported: List<SourceContractCapability>,
    modifier: Modifier = Modifier,
) {
    // Max intrinsic height makes the row as tall as its tallest card. Because each card also uses
    // fillMaxHeight, both cards end up the same height even when one list is longer.
    Row(
        modifier = modifier.height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
        verticalAlignment = Alignment.Top,
    ) {
        // The supported card is always drawn, and for an empty list it shows only its title. When
        // both cards are present, its weight of 3 against 2 gives it three fifths of the width
        // left after the gap between them.
        CapabilityCard(
            title = "What Tangle supports",
            capabilities = supported,
            isSupported = true,
            modifier =
                Modifier
                    .weight(3f)
                    .fillMaxHeight()
                    .testTag("source-contract-capability-supported"),
        )
        // With no unsupported entries this card is skipped, which leaves the supported card as the
        // only weighted child, so it fills the whole row width.
        if (unsupported.isNotEmpty()) {
            CapabilityCard(
                title = "Not supported",
                capabilities = unsupported,
                isSupported = false,
                modifier =
                    Modifier
                        .weight(2f)
                        .fillMaxHeight()
                        .testTag("source-contract-capability-unsupported"),
            )
        }
    }
}

/**
 * Draws one bordered, rounded card: a small tertiary-coloured title followed by a vertical list of
 * icon-and-label rows, sized and coloured by isSupported.
 */
@Composable
private fun CapabilityCard(
    title: String,
    capabilities: List<SourceContractCapability>,
    isSupported: Boolean,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .border(
                    width = TangleDesignSystem.strokes.thin,
                    color = DesignColors.Border.Neutral.divider,
                    shape = RoundedCornerShape(TangleDesignSystem.radii.medium),
                )
                .padding(horizontal = spacing.space24, vertical = spacing.space16),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        TangleText(
            text = title,
            style = typography.uiXsMedium,
            color = DesignColors.Text.Neutral.tertiary,
        )
        // Supported rows sit 8 spacing units apart and unsupported rows 6, matching the smaller
        // icons and text of the unsupported variant.
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement =
                Arrangement.spacedBy(if (isSupported) spacing.space8 else spacing.space6),
        ) {
            capabilities.forEach { capability ->
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                ) {
                    // With a null content description, accessibility services get this entry's
                    // meaning from the label next to the icon.
                    TangleIcon(
                        capability.icon,
                        contentDescription = null,
                        modifier = Modifier.size(if (isSupported) spacing.space24 else spacing.space20),
                        size = if (isSupported) TangleIconSize.Icon24 else TangleIconSize.Icon20,
                        tint =
                            if (isSupported) {
                                DesignColors.LightTheme.LightSecondary.tone1
                            } else {
                                DesignColors.LightTheme.LightPrimary.DefaultSourceColor
                            },
                    )
                    TangleText(
                        text = capability.label,
                        style = if (isSupported) typography.uiMdRegular else typography.uiSmRegular,
                        color =
                            if (isSupported) {
                                DesignColors.Text.Neutral.primary
                            } else {
                                DesignColors.Text.Neutral.secondary
                            },
                    )
                }
            }
        }
    }
}
