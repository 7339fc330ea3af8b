/*
 * Renders a popover section of developer controls for the mock platforms: a switch bound to the
 * controller's enabled state, three menu items that call controller actions directly, and an
 * optional status line. Both values are read from the controller's state flows, so the section
 * recomposes whenever the controller publishes a change, and the composable keeps no state of its
 * own.
 */
package com.velnoro.p3.ui.shell.devtools

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.velnoro.p3.platform.mock.MockPlatformController
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSwitchItem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Dev section that toggles the mock platforms and changes or resets their fake data. */
@Composable
fun MockPlatformsDevSection(repository: MockPlatformController, modifier: Modifier = Modifier) {
    val mock = repository
    // collectAsState without an initial value works only on a StateFlow, so the switch starts from
    // the flow's current value rather than from a default.
    val enabled by mock.enabledFlow().collectAsState()
    val message by mock.messageFlow().collectAsState()

    TanglePopoverSection(title = "Mock platforms", modifier = modifier) {
        // The callback ignores the new value the switch passes in and asks the controller for the
        // negation of the last collected state.
        TanglePopoverSwitchItem(
            label = "Mock platforms (fake Spotify & SoundCloud data)",
            secondary = "Connect Spotify or SoundCloud signs in as QA Tester, no browser. " +
                "Sources already connected this way keep working when it's off.",
            checked = enabled,
            onCheckedChange = { mock.setEnabled(!enabled) },
        )
        TanglePopoverMenuItem(
            label = "Mock: change remote playlists",
            onClick = mock::changeRemotePlaylists,
        )
        TanglePopoverMenuItem(
            label = "Mock: stress library (about 10,000 tracks)",
            onClick = mock::useStressLibrary,
        )
        TanglePopoverMenuItem(
            label = "Mock: reset fake data",
            onClick = mock::resetData,
        )
        // The status line appears only while the controller's message is non-null, and a null
        // message removes it from the section.
        message?.let { text ->
            TangleText(
                text = text,
                textStyle = TangleDesignSystem.typography.bodyMedium(),
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = TangleDesignSystem.spacing.horizontal(),
                        vertical = TangleDesignSystem.spacing.vertical(),
                    ),
            )
        }
    }
}
