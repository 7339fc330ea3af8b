package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.app.ui.shell.contextbar.WorkspaceContextBar

/**
 * Context bar for the **Combine lists** tab. Carries the "Find matches" scan button and, when
 * [state] is given, the Auto-resolve button.
 *
 * @param scanning drives the "Find matches" button's disabled and loading state.
 * @param onBack launched when the user navigates back to "Sync & resolve".
 * @param onFindMatches launched when the user taps "Find matches".
 * @param autoResolveCount number of strong suggestions available to auto-resolve. Drives both
 *   the disabled state and the label of the Auto-resolve button.
 * @param autoCombining true while an auto-resolve run is in flight — disables both buttons and
 *   shows the Auto-resolve button as loading.
 * @param state receives [autoResolveCount] when Auto-resolve is tapped; without it the
 *   Auto-resolve button is not shown.
 */
@Composable
fun CombineListsContextBar(
    scanning: Boolean,
    onBack: () -> Unit,
    onFindMatches: () -> Unit,
    autoResolveCount: Int = 0,
    autoCombining: Boolean = false,
    state: ResolveDuplicatesCountState? = null,
) {
    WorkspaceContextBar(
        backLabel = "Sync & resolve",
        onBack = onBack,
        title = "Combine lists",
        subtitle = "Review lists that look like the same playlist on different platforms.",
        actions = {
            TangleButton(
                label = "Find matches",
                onClick = onFindMatches,
                icon = AppIcons.magnifyingGlass(),
                trailingIcon = null,
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Ghost,
                tone = TangleButtonTone.Neutral,
                enabled = !scanning && !autoCombining,
                loading = scanning,
            )
            if (state != null) {
                // Only shown when a state holder exists to take the count. The tap stores the
                // count as it was at composition, and the button stays disabled at zero or while a
                // scan or auto-resolve runs, so a count of 0 is never stored from here.
                TangleButton(
                    label = autoResolveLabel(autoResolveCount),
                    onClick = { run { state.setPositiveCount(autoResolveCount) }
                    }, icon = AppIcons.magicWand(),
                    trailingIcon = null,
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Filled,
                    tone = TangleButtonTone.Brand,
                    enabled = autoResolveCount > 0 && !scanning && !autoCombining,
                    loading = autoCombining,
                )
            }
        },
    )
}
