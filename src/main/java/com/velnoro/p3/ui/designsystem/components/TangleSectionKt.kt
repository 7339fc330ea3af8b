/*
 * Lays out a titled section as nested columns. An optional divider sits on top, followed by an
 * inner column that stacks an optional heading above the caller's content with space16 between
 * them. The content's own children are spaced by space24 and clipped to the content column's
 * bounds.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * The title parameter is required even when showTitle is false, in which case it is never shown.
 */
@Composable
fun TangleSection(
    title: String,
    modifier: Modifier = Modifier,
    showDivider: Boolean = true,
    showTitle: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        // The divider sits outside the spaced inner column, so space16 does not separate it from
        // the title.
        if (showDivider) {
            TangleDivider()
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.space16)
        ) {
            if (showTitle) {
                // Heading semantics let accessibility services treat the title as a section
                // heading.
                TangleText(
                    text = title,
                    modifier = Modifier.fillMaxWidth().semantics { heading() },
                    style = TangleDesignSystem.typography.heading,
                    color = DesignColors.DarkPrimary.tone1,
                )
            }
            // The content lambda runs in this column's scope, so its items get space24 spacing,
            // and clipToBounds cuts off anything drawn past the column.
            Column(
                modifier = Modifier.fillMaxWidth().clipToBounds(),
                verticalArrangement = Arrangement.spacedBy(spacing.space24),
                content = content
            )
        }
    }
}
