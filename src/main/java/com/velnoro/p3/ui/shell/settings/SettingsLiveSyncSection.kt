/*
 * Renders the live sync settings section from a LiveSyncSettingsUiState and sends every tap to a
 * callback in SettingsLiveSyncActions, keeping no state of its own. The public composable builds
 * an elevated card holding a summary sentence, an optional error callout, the held lists and the
 * change history. The two private sections lay out each entry through LiveSyncRow, which places a
 * title and a caption beside a trailing slot. Busy state comes only from busyEntryId: any non-null
 * value disables every undo button, and the matching id decides which one shows as loading.
 */
package com.velnoro.p3.ui.shell.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleCalloutAppearance
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.shell.settings.LiveSyncHeldRow
import com.velnoro.app.ui.shell.settings.LiveSyncSettingsUiState
import com.velnoro.app.ui.shell.settings.SettingsLiveSyncActions

@Composable
fun SettingsLiveSyncSection(
    uiState: LiveSyncSettingsUiState,
    actions: SettingsLiveSyncActions,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // The caller's modifier goes on the outer section only. The inner Column starts from a fresh
    // Modifier, so padding or size passed in by the caller never reaches the card's own
    // background.
    TangleSection(title = "Live sync", modifier = modifier.fillMaxWidth()) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(
                        DesignColors.Surface.Elevated.fill,
                        RoundedCornerShape(TangleDesignSystem.radii.medium),
                    )
                    .padding(horizontal = spacing.space24, vertical = spacing.space16),
            verticalArrangement = Arrangement.spacedBy(spacing.space16),
        ) {
            // The sentence depends only on whether livePlatforms is empty. For example, platforms
            // ["Alpha", "Beta"] are joined as "Alpha, Beta" inside the longer sentence.
            TangleText(
                text =
                    if (uiState.livePlatforms.isEmpty()) {
                        "No platform is in live sync on this device."
                    } else {
                        "Changes go between Tangle and ${uiState.livePlatforms.joinToString(", ")} " +
                            "by themselves, without syncing or reviewing them. " +
                            "You can undo any change Tangle makes to a platform."
                    },
                style = TangleDesignSystem.typography.body,
                color = DesignColors.Content.Neutral.tone6,
            )

            // The callout appears only while message is non-null. Dismiss just calls
            // onDismissMessage, so the callout stays until the caller clears message in the state.
            uiState.message?.let { message ->
                TangleCallout(
                    text = message,
                    appearance = TangleCalloutAppearance.Error,
                    content = {
                        TangleButton(
                            label = "Dismiss",
                            onClick = actions.onDismissMessage,
                            size = TangleButtonSize.Small,
                            appearance = TangleButtonAppearance.Tonal,
                            tone = TangleButtonTone.Neutral,
                            leadingIcon = null,
                            trailingIcon = null,
                        )
                    },
                )
            }

            // The held block, heading included, is left out when there are no held rows, while
            // History below is always drawn.
            if (uiState.heldLists.isNotEmpty()) {
                HeldLists(held = uiState.heldLists, onReview = actions.onReview)
            }

            History(uiState = uiState, actions = actions)
        }
    }
}

@Composable
private fun HeldLists(held: List<LiveSyncHeldRow>, onReview: (LiveSyncHeldRow) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8)) {
        TangleText(
            text = "Waiting for you",
            style = TangleDesignSystem.typography.emphasized,
            color = DesignColors.Content.Neutral.tone4,
        )
        // Each row gets its own Sync button whose lambda captures that row, so onReview receives
        // the exact LiveSyncHeldRow that was tapped.
        held.forEach { row ->
            LiveSyncRow(
                title = row.title,
                detail = row.detail,
                trailing = {
                    TangleButton(
                        label = "Sync",
                        onClick = { onReview(row) },
                        size = TangleButtonSize.Small,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = null,
                        trailingIcon = null,
                    )
                },
            )
        }
    }
}

@Composable
private fun History(
    uiState: LiveSyncSettingsUiState,
    actions: SettingsLiveSyncActions,
) {
    val spacing = TangleDesignSystem.spacing
    // Any busy id, -1 or a row's id, counts as busy and disables every undo button in this section
    // at once.
    val isBusy = uiState.busyEntryId != null
    val rows = uiState.history
    Column(verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            TangleText(
                text = "Synced changes",
                modifier = Modifier.weight(1f),
                style = TangleDesignSystem.typography.emphasized,
                color = DesignColors.Content.Neutral.tone4,
            )
            // The bulk button needs at least one row that is both undoable and not incoming. A row
            // that is incoming with canUndo still gets its own Undo button but does not make this
            // button appear.
            if (rows.any { it.canUndo && !it.incoming }) {
                // The enabled flag reacts to any busy id, but loading shows only for the bulk
                // marker. While a single row is being undone, this button is greyed out without a
                // spinner.
                TangleButton(
                    label = "Undo last hour",
                    onClick = actions.onUndoLastHour,
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                    enabled = !isBusy,
                    // A busy id of -1 stands for the last-hour undo.
                    loading = uiState.busyEntryId == -1L,
                )
            }
        }
        // Only the placeholder shows when the list is empty, because the forEach below then draws
        // no rows.
        if (rows.isEmpty()) {
            TangleText(
                text = "Nothing yet.",
                style = TangleDesignSystem.typography.body,
                color = DesignColors.Content.Neutral.tone6,
            )
        }
        rows.forEach { row ->
            LiveSyncRow(
                title = row.title,
                detail = if (row.undone) "${row.detail} " + "\u00B7 undone" else row.detail,
                trailing = {
                    if (row.canUndo) {
                        // The Undo button passes the row id to onUndo. It shows as loading only
                        // when busyEntryId equals that id, and it is disabled while any other undo
                        // is busy.
                        TangleButton(
                            label = "Undo",
                            onClick = { actions.onUndo(row.id) },
                            size = TangleButtonSize.Small,
                            appearance = TangleButtonAppearance.Tonal,
                            tone = TangleButtonTone.Neutral,
                            leadingIcon = null,
                            trailingIcon = null,
                            enabled = !isBusy,
                            loading = uiState.busyEntryId == row.id,
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun LiveSyncRow(
    title: String,
    detail: String,
    trailing: @Composable () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        // Weight 1f lets the text column take all the width the trailing content leaves, so the
        // button stays at the end at its natural size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.space2),
        ) {
            TangleText(
                text = title,
                style = TangleDesignSystem.typography.body,
                color = DesignColors.Content.Neutral.tone1,
            )
            TangleText(
                text = detail,
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.Content.Neutral.tone6,
            )
        }
        // The trailing slot is drawn last so it sits at the row's end. In History it may draw
        // nothing, and then the text column fills the whole row.
        trailing()
    }
}
