/*
 * Draws a full-width card with a rounded accent-colored border and design-system padding that
 * stacks up to three optional slots: header, body, then footer. Each non-null slot gets its own
 * full-width, start-aligned column. Null slots are skipped. Spacing, corner radius and stroke
 * width come from TangleDesignSystem.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.AccentTheme.AccentPrimary


@Composable
fun InspectorInfoCard(
    modifier: Modifier = Modifier,
    header: (@Composable ColumnScope.() -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    val strokes = TangleDesignSystem.strokes
    // The border comes before the padding in the chain, so the padding insets the slots inside the
    // stroke.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(
                width = strokes.width,
                color = AccentPrimary.tone3,
                shape = RoundedCornerShape(radii.large),
            )
            .padding(horizontal = spacing.space16, vertical = spacing.space12),
        verticalArrangement = Arrangement.spacedBy(spacing.space24),
    ) {
        // An empty column left in place for a null slot would still take a gap from the outer
        // spacedBy.
        if (header != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.space24),
                horizontalAlignment = Alignment.Start,
            ) {
                header()
            }
        }
        // The body's items sit between the header and the footer, spaced as the header's.
        if (content != null) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.space24),
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
        }

        if (footer != null) {
            // The footer's items are spaced more tightly than the other slots (space8). The footer
            // is also clipped, so children that overflow it are cut at its bounds.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clipToBounds(),
                verticalArrangement = Arrangement.spacedBy(spacing.space8),
                horizontalAlignment = Alignment.Start,
            ) {
                footer()
            }
        }
    }
}
