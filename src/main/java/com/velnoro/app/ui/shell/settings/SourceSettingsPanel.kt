/*
 * Renders the iTunes part of the Sources settings screen from a ScreenState and an actions object.
 * SourceSettingsPanel turns connection status and a resolver flag into a page state. While an
 * exported library is still expected, it polls for it. It then shows either an empty-state box
 * with a connect action, or a column of notices followed by OverviewRow. OverviewRow builds the
 * status row and playlist list, and routes disconnect and remove actions through dialog requests
 * read from composition locals. ChooseFileButtons supplies the two buttons inside the export
 * warning callout.
 */
@file:JvmName("SourceSettingsPanel")

package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.domain.core.SourceDeviceChecker
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.isImportSupported
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleCalloutAppearance
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.screens.sources.SettingsOAuthSourcePageState
import com.velnoro.p3.ui.screens.sources.itunes.ITunesSourceViewModel.ScreenState
import com.velnoro.app.ui.screens.sources.pageStateFromFlags
import com.velnoro.p3.ui.shell.sourcecontract.ITunesExportUiModel
import com.velnoro.p3.ui.shell.sourcecontract.ITunesWebsiteVersionNote
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractCallbacks
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractSource
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractUiModel
import com.velnoro.p3.ui.shell.sourcecontract.importButtonLabel
import kotlinx.coroutines.delay

/** iTunes section of Settings → Sources. */
@Composable
internal fun SourceSettingsPanel(
    screen: ScreenState,
    actions: SettingsITunesSourceTabActions,
    modifier: Modifier = Modifier,
    deviceUnsupported: Boolean = false,
) {
    val sourceInstance = screen.sourceInstance
    // The resolver's Boolean is used only as the hasSavedAccount flag for pageStateFromFlags
    // below, and hasFileLibrary is always passed as false here.
    val importFlow: Boolean =
        OAuthStatusResolver.resolve(
            tags = screen.iTunesTags,
            source = sourceInstance,
            stats = screen.libraryFileSource,
            hasFileLibrary = false,
        )
    // Selects which of the Empty, Disconnected or Connected layouts the when below renders.
    val pageState =
        pageStateFromFlags(
            connected = screen.isSourceConnected,
            hasSavedAccount = importFlow,
        )

    // Polling needs a required export on a supported device, and either an Empty page or a
    // Connected page that still needs an export. For example, exportRequired true with a
    // Disconnected page gives false whatever needsExport is.
    val wantPolling =
        screen.exportRequired &&
            !deviceUnsupported &&
            (
                pageState == SettingsOAuthSourcePageState.Empty ||
                    (pageState == SettingsOAuthSourcePageState.Connected && screen.needsExport)
                )
    // Re-checks the exported library every two seconds while one is still expected.
    LaunchedEffect(wantPolling) {
        // The loop condition reads the value captured when the effect started, so it never turns
        // false inside a running loop. The loop stops only when a change of wantPolling cancels
        // the effect at delay, or when the panel leaves composition.
        while (wantPolling) {
            // Refreshing before the delay makes the first check happen as soon as polling starts,
            // not two seconds later.
            actions.onRefreshExport()
            delay(2_000L)
        }
    }

    when (pageState) {
        SettingsOAuthSourcePageState.Empty -> {
            // When no export is required this is null, so the empty state below gets neither an
            // action label nor an export model.
            val exportModel = ITunesExportUiModel(screen.exportPath).takeIf { screen.exportRequired }
            SettingsSourceNotConfiguredBox(modifier = modifier) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The device notice and a connect error can both appear; the notice comes
                    // first.
                    if (deviceUnsupported) {
                        TangleCallout(text = SourceDeviceChecker.check("iTunes"))
                    }
                    screen.connectError?.let { error ->
                        TangleCallout(
                            text = error,
                            appearance = TangleCalloutAppearance.Error,
                        )
                    }
                    // The source action is disabled while the screen is busy or the device is
                    // unsupported, and the two unnamed callbacks are no-ops.
                    SourceEmptyState(uiModel =
                        SourceContractUiModel(
                            source = SourceContractSource.ITunes,
                            actionLabel = exportModel?.let { importButtonLabel(it) },
                            sourceActionEnabled = !deviceUnsupported && !screen.isBusy,
                            itunesExport = exportModel,
                        ),
                        callbacks =
                            SourceContractCallbacks(
                                onSourceAction = actions.onConnectDefault,
                                { _ -> },
                                {},
                                onChooseITunesExport = actions.onChooseExport,
                            ),
                    )
                }
            }
        }

        // Both states share one layout; the difference between them reaches the screen only
        // through OverviewRow's state argument.
        SettingsOAuthSourcePageState.Disconnected,
        SettingsOAuthSourcePageState.Connected,
        -> {
            Column(
                modifier = modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap),
                horizontalAlignment = Alignment.Start,
            ) {
                // At most one of these notices appears, in this order of priority: unsupported
                // device, then the export warning, then the plain export reminder. In this layout
                // a connect error is shown only alongside the export warning.
                if (deviceUnsupported) {
                    TangleCallout(text = SourceDeviceChecker.check("iTunes"))
                } else if (screen.needsExport) {
                    val exportModel = ITunesExportUiModel(screen.exportPath)
                    TangleCallout(
                        text =
                            "This version of Tangle can't read your Music library directly. " +
                                "To keep iTunes in sync, choose File → Library → Export Library… in " +
                                "the Music app, and save Library.xml in your Music folder. " +
                                "Your iTunes tracks and playlists stay in Tangle.",
                        appearance = TangleCalloutAppearance.Warning,
                        content = {
                            ChooseFileButtons(
                                exportModel = exportModel,
                                actions = actions,
                                screen = screen,
                            )
                        },
                    )
                    screen.connectError?.let { error ->
                        TangleCallout(
                            text = error,
                            appearance = TangleCalloutAppearance.Error,
                        )
                    }
                } else if (screen.exportRequired) {
                    TangleCallout(
                        text =
                            "Tangle imports iTunes from the Library.xml you exported. " +
                                "To bring in changes from the Music app, export it again to the same place. " +
                                "The next sync picks them up.",
                    )
                }

                // Shown whenever an export is required on a supported device, whichever notice was
                // chosen above.
                if (screen.exportRequired && !deviceUnsupported) {
                    ITunesWebsiteVersionNote(Modifier, false)
                }

                // deviceUnsupported is passed on so the row can hide its actions.
                OverviewRow(
                    state = pageState,
                    screen = screen,
                    onDisconnect = actions.onDisconnect,
                    onDeleteData = actions.onDeleteData,
                    deviceUnsupported = deviceUnsupported,
                )
            }
        }
    }
}

/**
 * Builds the status and playlist row. It resolves the source, then the metrics, then the list
 * state, and wires the row's buttons to the disconnect and remove-data dialogs instead of calling
 * the actions directly.
 */
@Composable
private fun OverviewRow(
    state: SettingsOAuthSourcePageState,
    screen: ScreenState,
    onDisconnect: () -> Unit,
    onDeleteData: () -> Unit,
    deviceUnsupported: Boolean = false,
) {
    // Saved across recreation and starting false. The playlist header sets it to true and nothing
    // here resets it, so once opened the playlist section stays expanded.
    val importMode = rememberSaveable { mutableStateOf(false) }
    val importFlow = importMode.value
    val importSupported = isImportSupported(SourceType.ITunes)

    val tagHandler = LocalTagClickHandler.current
    val dialogRequests = LocalSourceDialogRequests.current
    // Without a live source instance, the source is resolved from the sync state's source and the
    // tags.
    val source =
        screen.sourceInstance
            ?: resolveSource(screen.syncState?.source, screen.tags)
    val viewMetrics =
        rememberSettingsSourceOverviewMetrics(
            source = source,
            fallbackFileMetadata = screen.libraryFileSource,
            fileSelectionForLegacyGroup = null,
            tags = screen.iTunesTags,
        )

    val sourceKind = SourceKind.ITunes
    // hasRealSource is true only when the locally provided source types include iTunes.
    val lists =
        rowStateForKind(
            kind = sourceKind,
            tags = screen.iTunesTags,
            hasRealSource =
                LocalSourceTypes.current
                    .contains(SourceType.ITunes),
            playlistExpanded = importFlow,
            onPlaylistHeaderClick = { importMode.value = true },
            onPlaylistSelected = tagHandler,
        )
    // The connect callback opens a disconnect dialog. On confirm, the dialog's mode is passed as
    // callbackPresent, and whether iTunes import is supported is passed as hasImportedData.
    // runDialogSourceAction then decides between onDisconnect and onDeleteData. The remove
    // callback asks for confirmation before onDeleteData runs.
    SourceOverviewRow(
        SourceOverviewRowModel(
            lists = lists,
            status =
                overviewRow(
                    state = state,
                    providerName = "iTunes",
                    metrics = viewMetrics,
                    accountValue = screen.displayName,
                    onConnectClick = {
                        dialogRequests.showDisconnect(
                            SettingsSourceDisconnectRequest(
                                config =
                                    forSourceType(
                                        sourceType = SourceType.ITunes,
                                        sourceName = "iTunes",
                                    ),
                                onConfirm = { mode ->
                                    runDialogSourceAction(
                                        hasImportedData = importSupported,
                                        callbackPresent = mode,
                                        callback = onDisconnect,
                                        disconnect = onDeleteData,
                                    )
                                },
                            ),
                        )
                    },
                    onRemoveClick = {
                        dialogRequests.showRemoveImportedData(
                            SettingsSourceRemoveImportedDataRequest(
                                sourceName = "iTunes",
                                onConfirm = onDeleteData,
                            ),
                        )
                    },
                    hideActions = deviceUnsupported,
                ),
        ),
    )
}

/**
 * Two stacked buttons for the export warning. The first starts the default connect and shows a
 * spinner while the screen reports isConnecting. The second opens the file chooser for an export
 * saved elsewhere.
 */
@Composable
private fun ChooseFileButtons(
    exportModel: ITunesExportUiModel,
    actions: SettingsITunesSourceTabActions,
    screen: ScreenState,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
    ) {
        // Its label comes from the same importButtonLabel used by the empty state, so both layouts
        // name the action alike.
        TangleButton(
            label = importButtonLabel(exportModel),
            onClick = actions.onConnectDefault,
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            leadingIcon = null,
            trailingIcon = null,
            loading = screen.isConnecting,
        )
        // Unlike the first button, this one has no loading state.
        TangleButton(
            label = "Choose file",
            onClick = actions.onChooseExport,
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Link,
            tone = TangleButtonTone.Neutral,
            leadingIcon = null,
            trailingIcon = null,
        )
    }
}
