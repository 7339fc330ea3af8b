/*
 * Supplies composable lambdas for the compact track details area: a modifier slot that draws
 * nothing, and column content that shows one loading list item.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing

internal object CompactTrackDetailsComposables {

    internal val modifierContent: @Composable (Modifier) -> Unit = { }

    /**
     * Shows a single loading row with no trailing element; the test tag lets UI tests find it.
     */
    internal val columnContent: @Composable ColumnScope.() -> Unit = {
        TangleListItem(
            title = "Looking in platforms",
            modifier = Modifier.testTag("compact-track-details-looking"),
            leading = TangleListItemLeading.Loading,
            trailing = TangleListItemTrailing.None,
        )
    }
}
