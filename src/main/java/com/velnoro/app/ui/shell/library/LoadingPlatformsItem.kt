/*
 * Shows a fixed loading row inside a column; it takes no parameters, so its text and look never
 * change.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing

/**
 * List item shown while platforms are being searched.
 */
@Composable
fun ColumnScope.LoadingPlatformsItem() {
    // The Loading leading variant sits at the start, and trailing None leaves nothing at the row's
    // end.
    TangleListItem(
        "Looking in platforms",
        leading = TangleListItemLeading.Loading,
        trailing = TangleListItemTrailing.None
    )
}
