/*
 * Draws a small secondary "Exit demo mode" button in the top-end corner of the whole available
 * area, inset by 16 dp. Pressing it calls onExit.
 */
package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Suppress("ktlint:standard:function-naming")
@Composable
fun DemoModeBadge(
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after fillMaxSize, so the box still fills the space and the 16 dp inset
    // applies inside it.
    Box(
        modifier = modifier.fillMaxSize().padding(16.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        // The test tag demo-mode:exit lets UI tests find this button.
        TangleButton(
            text = "Exit demo mode",
            onClick = onExit,
            modifier = Modifier.testTag("demo-mode:exit"),
            style = TangleButtonStyle.Secondary,
            size = TangleButtonSize.sm,
        )
    }
}
