package com.velnoro.p3.ui.shell.devtools

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.velnoro.app.ui.shell.sidebar.DeveloperOptionsNavItem
import com.velnoro.app.ui.shell.sidebar.SidebarHoverPopover
import com.velnoro.app.ui.shell.sidebar.ofVectors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.jank.UiJankProbeHost
import com.velnoro.p3.ui.testtags.TestTags
import org.koin.compose.koinInject

/**
 * The sidebar's Developer options row (while the debug menu flag is on): hovering or clicking it
 * opens the developer options popover beside it, as Help & feedback opens its menu.
 */
@Composable
internal fun DevOptionsSidebarEntry() {
    val flags = koinInject<FeatureFlags>()
    // The performance probe times the frames while the popover's switch (or tangle.perf.probe) has it on.
    UiJankProbeHost(koinInject())
    if (!flags.debugMenuEnabled.collectAsState().value) return
    SidebarHoverPopover(
        "developer-options",
        {
            DevOptionsPopover(
                featureFlags = flags,
                featureOverrides = koinInject(),
                shellFlagStore = koinInject(),
                serverEnvironmentSource = koinInject(),
                repository = koinInject(),
                mockPlatformRepository = koinInject(),
                stressViewModel = koinInject(),
                combinedListRepairViewModel = koinInject(),
                // The library's sound (the inspector's similar tracks) runs the section's analyses.
                soundSimilarityAnalyzer = koinInject(),
                isDebugFlavor = FeatureFlags.isDebug(),
                onFlagChanged = {},
            )
        },
        Modifier.fillMaxWidth(),
    ) { hovered, onClick ->
        DeveloperOptionsNavItem(
            icon = ofVectors(AppIcons.flask(), AppIcons.flaskFill()),
            testTag = TestTags.sidebarItem("workspace:developer-options"),
            dragInteraction = SidebarUiModel.DragInteraction.Normal,
            hovered = hovered,
            onClick = onClick,
        )
    }
}
