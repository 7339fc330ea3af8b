package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors.TextColors
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

/**
 * The Chorus feed's bar over its rows: the [summary] parts (new count, follows, last check), the
 * feed's search, the button that opens what the user follows, and the feed's [tabs].
 */
@Composable
fun InboxContextBar(
    summary: List<String>,
    query: String,
    onQueryChange: (String) -> Unit,
    onOpenFollowing: () -> Unit,
    followLabel: String,
    followIcon: ImageVector,
    tabs: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    Column(modifier.fillMaxWidth().testTag("inbox:context-bar"), verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(spacing.space12)) {
            TangleText(summary.joinToString(" · "), modifier = Modifier.weight(1f), color = TextColors.text4)
            TangleInputText(
                value = query,
                onValueChange = onQueryChange,
                onClear = { onQueryChange("") },
                placeholder = "Search your Chorus feed",
                modifier = Modifier.width(SpacingScale.space160 * 2).testTag("inbox:search"),
                accessibleLabel = "Search your Chorus feed",
            )
            TangleButton(
                label = followLabel,
                onClick = onOpenFollowing,
                modifier = Modifier.testTag("inbox:following"),
                size = TangleButtonSize.Small,
                leadingIcon = followIcon,
                trailingIcon = null,
            )
        }
        tabs()
    }
}
