/*
 * Shows a two-step modal asking how a newly connected source should combine with existing data,
 * and reports the answer to a state holder. SourceConnectionPromptHost shows the dialog only while
 * the holder's state is non-null, and routes choose and cancel back to the holder. The user first
 * picks merge or replace with radio options. Merge is reported at once, while replace swaps in a
 * destructive confirmation that reports REPLACE only after a second press. The local selection and
 * confirm flag reset whenever a new uiState arrives.
 */
package com.velnoro.p3.ui.shell.connection

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputGroup
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleInputSize

@Composable
fun SourceConnectionDialog(
    uiState: ConnectionUiState,
    onChoice: (ConnectionChoice) -> Unit,
    onCancel: () -> Unit,
) {
    // Both values are keyed on uiState, so a new prompt starts with no selection and on the first
    // step. A null choice keeps the primary button disabled.
    var choice by remember(uiState) { mutableStateOf<ConnectionChoice?>(null) }
    var showDeleteConfirm by remember(uiState) { mutableStateOf(false) }

    // A replace choice goes through this second confirmation step first.
    if (showDeleteConfirm) {
        // Both remembers sit above this branch, so Back only clears the flag and the earlier radio
        // selection is still set when the first dialog comes back.
        TangleDialog(
            header = TangleDialogHeader(uiState.deleteConfirmTitle, uiState.deleteConfirmMessage),
            onDismissRequest = { showDeleteConfirm = false },
            modifier = Modifier.testTag("ui-shell:source-connection-dialog"),
            width = TangleDialogWidth.Standard,
            bodyMode = TangleDialogBodyMode.None,
            footer = TangleDialogFooter(
                primaryLabel = "Delete and connect",
                onPrimary = { onChoice(ConnectionChoice.REPLACE) },
                primaryDestructive = true,
                dismissLabel = "Back",
                onDismiss = { showDeleteConfirm = false },
                primaryModifier = Modifier.testTag("ui-shell:source-connection-dialog:confirm"),
                dismissModifier = Modifier.testTag("ui-shell:source-connection-dialog:cancel"),
            ),
            dismissible = false,
        )
        // Returning here keeps the first dialog out of composition, so only one dialog with these
        // shared test tags exists at a time.
        return
    }

    // The footer follows the current choice. With null it reads "Keep both" and is disabled, with
    // MERGE it is "Keep both" and enabled, and with REPLACE it is "Replace" and marked
    // destructive.
    TangleDialog(
        header = TangleDialogHeader(uiState.title, uiState.message),
        onDismissRequest = onCancel,
        modifier = Modifier.testTag("ui-shell:source-connection-dialog"),
        width = TangleDialogWidth.Standard,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = if (choice == ConnectionChoice.REPLACE) "Replace" else "Keep both",
            primaryEnabled = choice != null,
            primaryDestructive = choice == ConnectionChoice.REPLACE,
            onPrimary = {
                when (choice) {
                    // REPLACE is not reported yet. Setting the flag recomposes into the
                    // confirmation branch, which calls onChoice only from its own primary button.
                    ConnectionChoice.REPLACE -> showDeleteConfirm = true
                    ConnectionChoice.MERGE -> onChoice(ConnectionChoice.MERGE)
                    else -> Unit
                }
            },
            dismissLabel = "Cancel",
            onDismiss = onCancel,
            primaryModifier = Modifier.testTag("ui-shell:source-connection-dialog:confirm"),
            dismissModifier = Modifier.testTag("ui-shell:source-connection-dialog:cancel"),
        ),
        dismissible = false,
    ) {
        // Each option's onChange sets choice outright, so the two radios stay mutually exclusive
        // through the single choice value.
        TangleInputGroup(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = TangleDesignSystem.spacing.sectionGap),
        ) {
            TangleInputOption(
                type = TangleInputOptionType.Radio,
                label = uiState.mergeLabel,
                checked = choice == ConnectionChoice.MERGE,
                onChange = { choice = ConnectionChoice.MERGE },
                description = uiState.mergeDescription,
                size = TangleInputSize.Small,
                fillWidth = true,
                testTag = "ui-shell:source-connection-dialog:merge",
            )
            TangleInputOption(
                type = TangleInputOptionType.Radio,
                label = uiState.replaceLabel,
                checked = choice == ConnectionChoice.REPLACE,
                onChange = { choice = ConnectionChoice.REPLACE },
                description = uiState.replaceDescription,
                size = TangleInputSize.Small,
                fillWidth = true,
                testTag = "ui-shell:source-connection-dialog:replace",
            )
        }
    }
}

@Composable
fun SourceConnectionPromptHost(holder: ConnectionStateHolder) {
    // Called without an initial value, collectAsState needs holder.state to be a StateFlow and
    // takes its current value as the first state.
    val uiState by holder.state.collectAsState()
    // A null state composes nothing, which is how the holder hides the dialog after choose or
    // cancel clears it.
    uiState?.let { current ->
        SourceConnectionDialog(
            uiState = current,
            onChoice = holder::choose,
            onCancel = holder::cancel,
        )
    }
}
