/*
 * Builds the settings screen pieces for the Files source. One piece is an empty state that reuses
 * the shared source-contract layout with Files as its source. The other is a remove-confirmation
 * dialog that hands its work to the sidebar's file location dialog.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.app.ui.shell.sidebar.FileLocationRemoveConfirmationDialog
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractCallbacks
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractSource
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractUiModel

/**
 * Only onAction reaches the shared empty state. The Bandcamp-username and Rekordbox-location
 * callbacks that the contract also takes are passed as empty lambdas.
 */
@Composable
internal fun SettingsFilesEmptyState(
    onAction: () -> Unit,
    headingPrefix: String? = null,
    headingSourceName: String? = null,
    actionLabel: String? = null,
    modifier: Modifier = Modifier,
) {
    // fillMaxSize is chained onto the caller's modifier, so the box fills the space it is given.
    SettingsSourceNotConfiguredBox(
        modifier = modifier.fillMaxSize(),
    ) {
        SourceEmptyState(
            uiModel =
                SourceContractUiModel(
                    source = SourceContractSource.Files,
                    headingPrefix = headingPrefix,
                    headingSourceName = headingSourceName,
                    actionLabel = actionLabel,
                ),
            callbacks =
                SourceContractCallbacks(
                    onSourceAction = onAction,
                    onBandcampUsernameChange = {},
                    onChangeRekordboxLocation = {},
                ),
        )
    }
}

/**
 * Maps its parameters onto the sidebar dialog: path is shown as the name, kind is the label
 * (default "folder"), dismiss becomes cancel and confirm becomes remove.
 */
@Composable
internal fun SettingsRemoveFileSourceDialog(
    path: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    kind: String = "folder",
) = FileLocationRemoveConfirmationDialog(
    name = path,
    kindLabel = kind,
    onCancel = onDismiss,
    onRemove = onConfirm,
)
