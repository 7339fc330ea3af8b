/*
 * Draws an inspector tip row: a fixed-size lightbulb icon at the top left, followed by body text
 * that fills the remaining width. Callers supply only the text and an optional modifier.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize

/** Tip row: a leading icon beside full-width body text. */
@Composable
fun InspectorInfoTip(
    text: String,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth stretches the row across its parent, and clipToBounds hides anything drawn past
    // the row's edges. Top alignment keeps the icon at the top when the text wraps to several
    // lines.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clipToBounds(),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
        verticalAlignment = Alignment.Top,
    ) {
        // The null contentDescription marks the icon as decorative, so the text alone carries the
        // message.
        TangleIcon(
            icon = AppIcons.lightbulbFilament(),
            contentDescription = null,
            tint = DesignColors.LightTheme.LightPrimary.tone6,
            size = TangleIconSize.Icon20,
        )
        // weight(1f) gives this column all the width left after the icon and spacing, so long text
        // wraps instead of pushing the icon aside. The small vertical padding shifts the text down
        // relative to the icon.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(vertical = TangleDesignSystem.spacing.space2),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space2),
        ) {
            TangleText(
                text = text,
                modifier = Modifier.fillMaxWidth(),
                style = TangleDesignSystem.typography.body,
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
            )
        }
    }
}
