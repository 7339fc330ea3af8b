/*
 * Builds a settings sidebar: a container whose width and color depend on whether the shell chrome
 * is compact, holding a scroll area that fills the remaining height, inside which the caller's
 * content is stacked in a padded column. The scroll state can be passed in so a caller can keep or
 * drive the scroll position; otherwise one is remembered for this composition.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.app.ui.shell.sidebar.SidebarContainer
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.shell.sidebar.SidebarScrollArea
import androidx.compose.ui.unit.dp

/**
 * SettingsSidebar — vertical, scrollable column of content placed in a sidebar container.
 *
 * Width: compact → fillMaxWidth;
 *        otherwise → PanelSizes.size200.
 * Background: tone1 in compact mode; tone5 otherwise.
 */
@Composable
fun SettingsSidebar(
    modifier: Modifier = Modifier,
    state: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // Reading the composition local means the sidebar recomposes with the new width and color when
    // the host switches chrome modes.
    val compact = ShellChromeLocals.current == ShellChrome.Compact

    // The caller's modifier is applied first, and the width rule is appended after it.
    SidebarContainer(
        modifier = modifier.then(if (compact) Modifier.fillMaxWidth() else Modifier.width(200.dp)),
        containerColor = if (compact) DesignColors.ContrastTheme.ContrastPrimary.tone1 else DesignColors.ContrastTheme.ContrastPrimary.tone5,
    ) {
        // weight(1f) makes the scroll area take whatever height the container has left, rather
        // than sizing to its content.
        SidebarScrollArea(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = state,
        ) {
            // Passing content straight through runs the caller's lambda in this Column's scope, so
            // items can use weight or align.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.space8, vertical = spacing.space16),
                verticalArrangement = Arrangement.spacedBy(spacing.space16),
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}
