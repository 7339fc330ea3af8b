/*
 * Draws a full-width page header as a vertical stack: a title row with an optional badge, an
 * optional subtitle, and an optional wrapping row of caller-supplied content. Children are spaced
 * by the design system's space4, and only the parts whose inputs call for them are composed.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkPrimary

@Composable
fun TanglePageHeader(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    badge: String? = null,
    subtitleColor: Color = DarkPrimary.tone6,
    showFlowContent: Boolean = false,
    flowContent: @Composable FlowRowScope.() -> Unit = {},
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
    ) {
        // Marking the row as a heading lets accessibility services treat the title and badge as
        // one heading node to navigate by.
        Row(
            modifier = Modifier.semantics { heading() },
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleText(
                text = title,
                style = typography.uiXxlBold,
                color = DarkPrimary.tone1,
            )
            // With a null badge the row holds only the title, so the space8 gap never appears.
            badge?.let {
                TangleBadge(text = it, size = TangleBadgeSize.Medium)
            }
        }
        // An empty or whitespace-only subtitle is skipped entirely, leaving no extra space4 gap
        // below the title row.
        if (subtitle.isNotBlank()) {
            TangleText(
                text = subtitle,
                style = typography.uiLgRegular,
                color = subtitleColor,
            )
        }
        // Content passed in flowContent stays hidden unless this flag is true.
        if (showFlowContent) {
            // The top padding of space12 adds to the Column's space4 gap, and wrapped items are
            // spaced by space12 in both directions.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = spacing.space12),
                horizontalArrangement = Arrangement.spacedBy(spacing.space12),
                verticalArrangement = Arrangement.spacedBy(spacing.space12),
                content = flowContent,
            )
        }
    }
}
