/*
 * Draws the combined-list repair section of the developer menu from the repair view model's state
 * flow and sends each tap back to that view model. The check row's label follows isChecking, found
 * items each get a row calling restore, and a pending restore swaps that list for a confirmation
 * prompt wired to confirmRestore and cancelRestore.
 */
package com.velnoro.p3.ui.shell.devtools

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.velnoro.p3.domain.sync.repair.CombinedListRepairViewModel
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Developer menu section for repairing combined lists: a "Find tracks combined lists lost"
 * action, a per-track "Restore" confirmation step, and an inline result note.
 */
@Composable
fun CombinedListRepairDevSection(
    viewModel: CombinedListRepairViewModel,
    modifier: Modifier = Modifier,
) {
    // Collecting the flow as Compose state makes the section recompose whenever the view model
    // emits new state.
    val state by viewModel.state.collectAsState()
    TanglePopoverSection(
        title = "Combined list repair",
        modifier = modifier,
    ) {
        TanglePopoverMenuItem(
            label = if (state.isChecking) "Checking combined lists…" else "Find tracks combined lists lost",
            // No click action while a check is already running.
            onClick = if (state.isChecking) null else viewModel::runCheck,
        )
        val pending = state.pendingRestore
        // While a restore waits for confirmation, the item rows are hidden, so only the one
        // pending track can be confirmed or cancelled.
        if (pending != null) {
            RepairNote(text = "Put ${pending.trackName} back in ${pending.listName}?")
            TanglePopoverMenuItem(label = "Restore", onClick = viewModel::confirmRestore)
            TanglePopoverMenuItem(label = "Cancel", onClick = viewModel::cancelRestore)
        } else {
            // A null item list draws no rows, the same as an empty one.
            val items = state.items ?: emptyList()
            items.forEach { item ->
                TanglePopoverMenuItem(
                    label = "Restore ${item.trackName} · ${item.listName}",
                    onClick = { viewModel.restore(item) },
                )
            }
        }
        // The message sits outside both branches, so it shows during a pending confirmation as
        // well as with the item list.
        state.message?.let { note -> RepairNote(text = note) }
    }
}

/** A read-only note row. */
@Composable
private fun RepairNote(text: String) {
    // Full width with the design system's horizontal and vertical padding, in the muted note style
    // also used for the Dev Options no-flags note.
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.note,
        color = DesignColors.Text.Neutral.muted,
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = TangleDesignSystem.spacing.horizontalPadding,
                vertical = TangleDesignSystem.spacing.verticalPadding,
            ),
    )
}
