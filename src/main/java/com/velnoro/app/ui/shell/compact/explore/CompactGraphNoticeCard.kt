/*
 * Draws a rounded card, capped in width, that shows a CompactGraphNotice's title above its
 * subtitle. The notice is only read, and the caller's modifier is applied before the card's own
 * sizing, margin and fill.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.components.TangleText

/** Compact-layout card showing the title and subtitle of a [CompactGraphNotice]. */
@Composable
fun CompactGraphNoticeCard(
    notice: CompactGraphNotice,
    modifier: Modifier = Modifier,
) {
    // These spacing tokens set the outer margin, the inner padding and the gap between the two
    // texts.
    val spacing = TangleDesignSystem.spacing
    // One shape serves both clip and background so that they share an outline.
    val shape = RoundedCornerShape(TangleDesignSystem.radii.large)
    // Order matters: the width cap comes first, so it counts the outer padding, which lies outside
    // the fill and acts as a margin. The second padding insets the text within the fill.
    Column(
        modifier = modifier
            .widthIn(max = 280.dp)
            .padding(spacing.space24)
            .clip(shape)
            .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone3, shape)
            .padding(horizontal = spacing.space16, vertical = spacing.space12)
            .testTag("compact-graph-notice"),
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = notice.title,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            style = TangleDesignSystem.typography.titleMedium,
        )
        TangleText(
            text = notice.subtitle,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
            style = TangleDesignSystem.typography.bodyMedium,
        )
    }
}
