/*
 * Draws the compact library's empty state as a column holding a 48 dp rounded icon tile, a
 * heading, a line of body text and a row of two buttons. It keeps no state of its own. The two
 * callbacks go straight to the buttons, so the caller decides what adding a source or importing a
 * folder does. Test tags on the column and on each button let UI tests find them.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * onAddSource and onImportFolder are each wired only to the onClick of their matching button.
 */
@Composable
fun CompactLibraryEmptyState(
    onAddSource: () -> Unit,
    onImportFolder: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Spacing tokens are read once here, so the paddings and gaps below all use the same
    // design-system scale.
    val spacing = TangleDesignSystem.spacing
    // The caller's modifier comes first in the chain, so fillMaxWidth, the padding and the test
    // tag are applied after whatever it sets. spacedBy then puts space12 between each of the four
    // children.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space16, vertical = spacing.space32)
            .testTag("compact-library-empty"),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        // The clip comes before the background so that the fill follows the medium-radius corners
        // instead of painting a square.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.medium()))
                .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone3),
            contentAlignment = Alignment.Center,
        ) {
            // The null contentDescription gives screen readers nothing to read for this icon, so
            // the heading below carries the meaning.
            TangleIcon(
                icon = AppIcons.instance.equalizerDefault(),
                contentDescription = null,
                size = TangleIconSize.Icon24,
                tint = DesignColors.LightTheme.LightPrimary.instance.tone4,
            )
        }
        // Marking this text as a heading in semantics lets accessibility services jump straight to
        // it.
        TangleText(
            text = "Your library is empty",
            style = TangleDesignSystem.typography.title(),
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            modifier = Modifier.semantics { heading() },
        )
        TangleText(
            text = "Connect a platform or import a folder of music files to bring your tracks in.",
            style = TangleDesignSystem.typography.body(),
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
        )
        // The top padding adds space4 above the buttons on top of the column's space12 gap. Top
        // alignment lines the two buttons up by their top edges if their heights differ.
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.padding(top = spacing.space4),
        ) {
            // Filled and Brand set this button apart from the Tonal, Neutral button next to it,
            // while both keep the same Medium size.
            TangleButton(
                label = "Add a source",
                onClick = onAddSource,
                modifier = Modifier.testTag("compact-library-empty-add-source"),
                size = TangleButtonSize.Medium,
                appearance = TangleButtonAppearance.Filled,
                tone = TangleButtonTone.Brand,
            )
            TangleButton(
                label = "Import folder",
                onClick = onImportFolder,
                modifier = Modifier.testTag("compact-library-empty-import-folder"),
                size = TangleButtonSize.Medium,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
            )
        }
    }
}
