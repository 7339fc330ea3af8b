/*
 * Renders one metadata entry as a horizontal row: a tinted 32-size icon on the left, and a title
 * stacked over a body text on the right. All spacing, radii, type styles and colors come from
 * TangleDesignSystem and DesignColors tokens, so the item has no state of its own. The caller's
 * modifier is applied before the full-width and clip modifiers are added.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Single-row inspector metadata item with optional leading icon.
 */
@Composable
fun InspectorInfoItem(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = AppIcons.placeholder(),
) {
    // Read once so that every nested Row and Column takes its gaps and paddings from the same
    // spacing scale.
    val spacing = TangleDesignSystem.spacing
    // Top alignment keeps the icon level with the title's first line as the text column grows
    // taller. The clip only trims drawing to the large radius; it adds no background.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(
                RoundedCornerShape(
                    TangleDesignSystem.radii.large
                )
            ),
        horizontalArrangement = Arrangement.spacedBy(
            spacing.large
        ),
        verticalAlignment = Alignment.Top
    ) {
        // The small vertical padding nudges the icon down to sit roughly on the title's line,
        // since the parent aligns children to the top.
        Row(
            modifier = Modifier.padding(vertical = spacing.small),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The null contentDescription marks the icon as decorative. The tint is a fixed
            // light-theme token that is not switched by any theme check here.
            TangleIcon(
                imageVector = icon,
                contentDescription = null,
                size = TangleIconSize.Icon32,
                tint = 
DesignColors.LightTheme.LightSecondary.tone2
            )
        }

        // With fill = false, the weight caps this row at the width left after the icon and
        // spacing, but does not stretch it to fill that width. widthIn sets its lower bound from
        // spacing.space0.
        Row(
            modifier = Modifier
                .weight(
                    weight = 1f,
                    fill = false
                )
                .widthIn(
                    min = spacing.space0
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(
                    spacing.space0
                ),
                horizontalAlignment = Alignment.Start
            ) {
                // The title and body colors are fixed dark-theme tokens rather than values chosen
                // by the active theme.
                TangleText(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    style = TangleDesignSystem.typography
                        .title,
                    color = DesignColors.DarkTheme.DarkSecondary.tone4
                )
                // The body shows under the title, separated by the space0 gap from the Column's
                // spacedBy.
                TangleText(
                    text = body,

                    modifier = Modifier.fillMaxWidth(),
                    style = TangleDesignSystem.typography
                        .subtitle,
                    color = DesignColors.DarkTheme.DarkPrimary.tone1
                )
            }
        }
    }
}
