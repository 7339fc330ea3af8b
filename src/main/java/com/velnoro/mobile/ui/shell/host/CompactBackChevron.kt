/*
 * Draws a left-caret back button for compact layouts, or nothing at all when backHandlerEnabled is
 * true. The caller supplies the click action, the destination name used in the spoken label, and a
 * test tag that is placed on the inner button rather than on the outer box.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize

/**
 * Compact back affordance.
 *
 * Renders nothing when [MobileBackHandler.isEnabled] reports that the platform handles back.
 * Otherwise shows an icon-only ghost button with neutral tone inside a 48.dp tap target.
 */
@Composable
fun CompactBackChevron(
    destination: String,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    // Returning before anything is emitted means no 48.dp slot is kept in the layout while the
    // flag is true.
    if (backHandlerEnabled) return

    // The caller's modifier goes on this box, which fixes a 48.dp square and centres the button
    // inside it.
    Box(
        modifier = modifier.size(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // With destination "Library", the content description reads "Back to Library".
        TangleIconButton(
            onClick = onClick,
            modifier = Modifier.testTag(testTag),
            icon = AppIcons.instance.caretLeft(),
            contentDescription = "Back to $destination",
            size = TangleIconButtonSize.Medium,
            appearance = TangleButtonAppearance.Ghost,
            tone = TangleButtonTone.Neutral,
        )
    }
}
