package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

/**
 * Top row of the sidebar.
 *
 * When [rowContainer] is supplied it receives the tagged full-width modifier
 * and the row content; otherwise the content is hosted in a plain [Box].
 */
@Composable
fun SidebarChrome(
    modifier: Modifier = Modifier,
    rowContainer: @Composable ((Modifier, @Composable () -> Unit) -> Unit)? = null
) {
    val spacing = TangleDesignSystem.spacing
    // The lambda captures the spacing read here, so ChromeRow gets the composition's value even
    // when a custom container invokes it.
    val content: @Composable () -> Unit = { ChromeRow(spacing = spacing) }
    val rowModifier = modifier
        .fillMaxWidth()
        .testTag("ui-shell:sidebar:chrome")
    // A custom container must apply rowModifier itself, or the full width and the test tag are
    // lost.
    if (rowContainer != null) {
        rowContainer(rowModifier, content)
    } else {
        // The fallback Box carries the same modifier, so tests find the tag on either path.
        Box(modifier = rowModifier) { content() }
    }
}

@Composable
private fun ChromeRow(spacing: SpacingScale) {
    // The row keeps its own full width and padding inside whichever container hosts it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space16, vertical = spacing.space10),
        horizontalArrangement = Arrangement.spacedBy(spacing.space10),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Flexible spacer fills the remaining width of the row.
        Spacer(modifier = Modifier.weight(1f))
    }
}
