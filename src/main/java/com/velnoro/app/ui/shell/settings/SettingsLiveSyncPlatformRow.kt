package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Composable
import com.velnoro.p3.domain.sync.live.LiveSyncAvailability
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType

/**
 * A source page's live-sync switch: on while [liveState] is live; a platform where live sync is not
 * offered shows the switch off and disabled, with the reason.
 */
@Composable
fun SettingsLiveSyncPlatformRow(
    platformName: String,
    liveState: LiveSyncPlatformUi,
    onEnabledChange: (Boolean) -> Unit,
) {
    TangleInputOption(
        type = TangleInputOptionType.Switch,
        label = "Live sync",
        checked = liveState.live,
        onChange = onEnabledChange,
        description = (liveState.availability as? LiveSyncAvailability.Unavailable)?.reason
            ?: "Changes in $platformName sync as they happen.",
        enabled = liveState.offered,
        testTag = "ui-shell:settings:live-sync-platform-switch",
    )
}
