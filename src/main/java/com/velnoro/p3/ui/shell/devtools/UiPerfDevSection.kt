/*
 * Renders the Performance section of a devtools popover from two flows on the stress view model.
 * The probe switch shows the syncing flag and flips it through setSyncing. In the debug flavor, a
 * menu item launches a stress sync. A caption appears beneath whenever a status string is present.
 */
package com.velnoro.p3.ui.shell.devtools

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSwitchItem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.jank.StressViewModel
import kotlinx.coroutines.launch

@Composable
fun UiPerfDevSection(
    viewModel: StressViewModel,
    modifier: Modifier = Modifier,
) {
    val probeState = viewModel.syncing.collectAsState()
    val statusState = viewModel.status.collectAsState()
    val scope = rememberCoroutineScope()
    TanglePopoverSection(title = "Performance", modifier = modifier) {
        val probeOn = probeState.value
        // The toggle reads probeState.value when clicked, not the captured probeOn, so the
        // remembered lambda flips the current value without being recreated on each recomposition.
        TanglePopoverSwitchItem(
            label = "Performance probe",
            checked = probeOn,
            onCheckedChange = remember(viewModel, probeState) { { viewModel.setSyncing(!probeState.value) } },
            secondary = "Times every frame and UI-thread stall; reports to perf/ui-jank.jsonl in the data folder.",
        )
        if (viewModel.isDebugFlavor) {
            // The launch uses the composition's scope, so a running stress sync is cancelled if
            // this section leaves composition.
            TanglePopoverMenuItem(
                label = "Run stress sync (Mock platforms)",
                onClick = remember(scope, viewModel) { { scope.launch { viewModel.runStressSync() } } },
            )
        }
        val statusLabel = statusState.value
        // When the status is null, no caption is drawn at all.
        if (statusLabel != null) {
            TangleText(
                text = statusLabel,
                style = TangleDesignSystem.typography.caption,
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
