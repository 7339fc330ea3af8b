/*
 * Lays out a card header as a padded column. The first row has a minimum height and holds the
 * title and an optional trailing composable. The subtitle sits below that row and is shown only
 * when it is given.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

// Header used on advanced filter cards: a title row with an optional trailing slot,
// followed by an optional subtitle.
@Composable
internal fun CompactAdvancedCardHeader(
    title: String,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val spacing = com.velnoro.p3.ui.designsystem.TangleDesignSystem.spacing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = spacing.space16,
                top = spacing.space12,
                end = spacing.space8,
                bottom = spacing.space8,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The row never goes below AdvancedCardHeaderHeight, so headers without trailing content
        // keep the same height. A taller trailing composable still makes the row taller.
        Row(
            modifier = Modifier.heightIn(min = AdvancedCardHeaderHeight),
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f), the title takes the width left after the trailing slot is measured.
            // This keeps the trailing content at the end edge.
            TangleText(
                text = title,
                style = TangleDesignSystem.typography.titleStyle,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                modifier = Modifier.weight(1f),
            )
            // When trailing is null nothing is emitted, and the title fills the row.
            trailing?.invoke()
        }
        // A null subtitle emits no text, so no space is kept for it below the title row.
        if (subtitle != null) {
            TangleText(
                text = subtitle,
                style = TangleDesignSystem.typography.labelStyle,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
            )
        }
    }
}

private val AdvancedCardHeaderHeight = 32.dp
