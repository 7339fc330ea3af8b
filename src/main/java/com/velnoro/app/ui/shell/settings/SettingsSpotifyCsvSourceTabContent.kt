/*
 * Renders the settings tab for Spotify CSV imports, choosing between an empty state and a list of
 * per-import overview rows. When there are no imports, it shows a not-configured box whose
 * file-choosing action is enabled only once a library exists. Otherwise each import gets a row
 * built from its source, its list and track counts, and its ImportStatus. Rows read a tag click
 * handler and a dialog request sink from composition locals, and send disconnect and re-import
 * back through the shared actions object. The ImportStatus extensions turn progress into the row's
 * status text, button label and loading flag.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.screens.sources.ImportStatus
import com.velnoro.app.ui.screens.sources.SpotifyCsvImportRow
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractCallbacks
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractSource
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractUiModel

private val sourceKind = SourceKind.SpotifyCsv

@Composable
fun SettingsSpotifyCsvSourceTabContent(
    imports: List<SpotifyCsvImportRow>,
    hasLibrary: Boolean,
    libraryPath: String?,
    isSelectingLibraryFolders: Boolean,
    actions: SettingsSpotifyCsvSourceTabActions,
    modifier: Modifier = Modifier,
) {
    if (imports.isEmpty()) {
        // Nothing is shown while library folders are being selected.
        if (isSelectingLibraryFolders) return
        // The early returns keep the empty box and the populated column from ever rendering
        // together; the library path caption appears above the empty state only when a path is
        // known.
        SettingsSourceNotConfiguredBox(modifier) {
            libraryPath?.let { path ->
                TangleText(
                    text = path,
                    style = TangleDesignSystem.typography.caption,
                    color = DesignColors.DarkTheme.DarkTertiary.tone3,
                )
            }
            // Only the first callback is wired, to file choosing; the other three are no-ops, so
            // this empty state can only start a file choice.
            SourceEmptyState(
                uiModel = SourceContractUiModel(
                    source = SourceContractSource.SpotifyCsv,
                    sourceActionEnabled = hasLibrary,
                ),
                callbacks = SourceContractCallbacks(actions.onChooseFile, { _ -> }, {}, {}),
            )
        }
        return
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        libraryPath?.let { path ->
            TangleText(
                text = path,
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.DarkTheme.DarkTertiary.tone3,
            )
        }
        // One row per import, in list order; an empty list never reaches here because of the
        // return above.
        imports.forEach { importRow ->
            SpotifyCsvImportOverviewRow(
                importRow = importRow,
                actions = actions,
            )
        }
    }
}

@Composable
private fun SpotifyCsvImportOverviewRow(
    importRow: SpotifyCsvImportRow,
    actions: SettingsSpotifyCsvSourceTabActions,
) {
    // Keyed by the source id, so each import keeps its own expanded flag, saved across recreation;
    // it starts collapsed, and nothing here sets it back to false after the header click sets it
    // to true.
    var imported by rememberSaveable(key = importRow.source.id.toString()) { mutableStateOf(false) }
    val onTagSelected = LocalTagClickHandler.current
    val sourceDialogRequests = LocalSourceDialogRequests.current
    // The card puts the import status in the slot labelled "Status". Disconnect opens a
    // confirmation dialog first rather than detaching at once, and the re-import button shows
    // loading while the status is Importing.
    SourceOverviewRow(
        model = SourceOverviewRowModel(
            lists = spotifyCsvRowState(
                tags = importRow.lists,
                expanded = imported,
                onHeaderClick = { imported = true },
                onPlaylistSelected = onTagSelected,
            ),
            status = SourceOverviewStatus.ConnectedDefault(
                metrics = SourceOverviewStatusCardMetrics(
                    lists = importRow.lists.size.toString(),
                    tracks = importRow.trackCount.toString(),
                    lastSync = importRow.progress.statusLabel(),
                    lastSyncLabel = "Status",
                ),
                sourceName = "Spotify(csv)",
                accountValue = importRow.source.name,
                onDisconnect = {
                    sourceDialogRequests.showDisconnect(
                        SettingsSourceDisconnectRequest(
                            config = SettingsSourceDisconnectDialogConfig.forSpotifyCsvImport(importRow.source.name),
                            onConfirm = { deleteImports ->
                                if (deleteImports) {
                                    // A confirmation with deleteImports true goes to
                                    // onDetachAndDelete, and false goes to onDetach.
                                    actions.onDetachAndDelete(importRow.source)
                                } else {
                                    actions.onDetach(importRow.source)
                                }
                            },
                        ),
                    )
                },
                importedDataActions = listOf(
                    SourceOverviewStatusCardAction(
                        label = importRow.progress.actionLabel(),
                        onClick = { actions.onReimport(importRow.source) },
                        modifier = Modifier.testTag("settings:spotify-csv:reimport"),
                        loading = importRow.progress.isImporting(),
                    ),
                ),
                identityKind = spotifyCsvIdentityKind(),
            ),
        ),
    )
}

/**
 * While importing, a progress count is appended only when total is known: message "Reading" with
 * done 3 and total 10 gives "Reading (3/10)", and a null total gives just the message.
 */
fun ImportStatus.statusLabel(): String = when (this) {
    is ImportStatus.Importing -> if (total == null) "$message" else "$message ($done/$total)"
    ImportStatus.Imported -> "Imported"
    is ImportStatus.Incomplete -> "Import incomplete"
}

/**
 * Only an incomplete import offers "Retry import"; finished and in-progress imports both show
 * "Re-import".
 */
fun ImportStatus.actionLabel(): String = when (this) {
    is ImportStatus.Incomplete -> "Retry import"
    ImportStatus.Imported,
    is ImportStatus.Importing,
    -> "Re-import"
}

fun ImportStatus.isImporting(): Boolean = this is ImportStatus.Importing

/**
 * Spotify CSV status cards always use the File identity kind.
 */
fun spotifyCsvIdentityKind(): SourceOverviewStatusCardIdentityKind = SourceOverviewStatusCardIdentityKind.File
