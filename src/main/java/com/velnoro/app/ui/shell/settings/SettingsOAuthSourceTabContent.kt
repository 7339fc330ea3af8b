/*
 * Renders the settings tab for an OAuth-backed source, choosing between a connect screen and an
 * account overview from a page state derived from auth, sync and tag data.
 * SettingsOAuthSourceTabContent first works out whether authorization is in progress, then maps
 * that together with the auth and sync state to Empty, Disconnected or Connected. The overview row
 * reads composition locals for tag clicks, dialog requests and source types, and sends logout and
 * delete through confirmation dialogs instead of calling them at once. resolveSourceKind turns a
 * tag's source into a SourceKind, falling back when the lookup throws.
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
import com.velnoro.p3.domain.core.SourceTypes2
import com.velnoro.p3.domain.core.Tag
import com.velnoro.player.ui.components.PanelCardAction
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.screens.sources.SettingsOAuthSourcePageState
import com.velnoro.app.ui.screens.sources.pageStateOf
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractCallbacks
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractUiModel

@Composable
internal fun SettingsOAuthSourceTabContent(
    presentation: SettingsOAuthSourcePresentation,
    tabState: SettingsOAuthSourceTabState,
    actions: SettingsOAuthSourceTabActions,
    modifier: Modifier = Modifier,
) {
    // The type list holds only this tab's source type, and the result is used solely as the
    // authorizing flag for pageStateOf.
    val isAuthorizing = OAuthStatusResolver.resolve(
        tabState.tags,
        tabState.syncState?.source,
        listOf(presentation.sourceType),
        tabState.syncFromStats,
    )
    val state = pageStateOf(tabState.authState, tabState.syncState, isAuthorizing)
    // Built from the raw auth state and processing flag rather than the page state, and read only
    // by the Empty branch for its enabled, waiting-for-browser and syncing flags.
    val emptyUi =
        createEmptyConnectUi(
            state = tabState.authState,
            syncing = tabState.isProcessing,
        )
    when (state) {
        SettingsOAuthSourcePageState.Empty -> {
            // When the source kind maps to a contract source, the shared contract empty state is
            // used; the Bandcamp username and Rekordbox location callbacks are passed as no-ops,
            // so only login and OAuth cancel act here.
            presentation.sourceKind.toContractSource()?.let { contractSource ->
                SettingsSourceNotConfiguredBox(modifier = modifier) {
                    SourceEmptyState(
                        uiModel =
                        SourceContractUiModel(
                            source = contractSource,
                            sourceActionEnabled = emptyUi.primaryEnabled,
                            oauthWaitingForBrowser = emptyUi.waitingForBrowser,
                            oauthWaitingLabel = waitingForLabel(presentation.platformName),
                            connectSurface = presentation.connectSurface,
                        ),
                        callbacks =
                        SourceContractCallbacks(
                            onSourceAction = actions.onLogin,
                            onBandcampUsernameChange = { },
                            onChangeRekordboxLocation = { },
                            onCancelOAuth = actions.onCancel,
                        ),
                    )
                }
            } ?: SettingsSourceNotConfiguredBox(modifier = modifier) {
                // Reached when toContractSource returns null; this generic panel's button fires
                // the same onLogin action as the contract empty state.
                SourceConnectPanel(
                    title = presentation.connectTitle,
                    subtitle = presentation.connectSubtitle,
                    kind = presentation.sourceKind,
                    sourceIcon = presentation.connectSourceIcon,
                    action =
                    PanelCardAction(
                        text = presentation.connectButtonText,
                        icon = presentation.connectButtonIcon,
                        onClick = actions.onLogin,
                    ),
                    isSyncing = emptyUi.isSyncing,
                )
            }
        }
        // Disconnected and Connected render the same column; the page state is passed down so the
        // overview row can tell them apart.
        SettingsOAuthSourcePageState.Disconnected -> {
            Column(
                modifier =
                    modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                SettingsOAuthSourceOverviewRow(
                    presentation = presentation,
                    state = state,
                    tabState = tabState,
                    onLogout = actions.onLogout,
                    onDeleteData = actions.onDeleteData,
                )
            }
        }
        SettingsOAuthSourcePageState.Connected -> {
            Column(
                modifier =
                    modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                SettingsOAuthSourceOverviewRow(
                    presentation = presentation,
                    state = state,
                    tabState = tabState,
                    onLogout = actions.onLogout,
                    onDeleteData = actions.onDeleteData,
                )
            }
        }
    }
}

@Composable
private fun SettingsOAuthSourceOverviewRow(
    presentation: SettingsOAuthSourcePresentation,
    state: SettingsOAuthSourcePageState,
    tabState: SettingsOAuthSourceTabState,
    onLogout: () -> Unit,
    onDeleteData: () -> Unit,
) {
    // Saved across configuration changes; the playlist header click only ever sets it to true, so
    // nothing in this composable collapses it again.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Passed later as hasImportedData to runDialogSourceAction, alongside the user's removeData
    // choice from the disconnect dialog.
    val hasFullAccess = SourceTypes2.isFullAccessSupported(presentation.sourceType)
    val onTagClick = LocalTagClickHandler.current
    val sourceDialogRequests = LocalSourceDialogRequests.current
    // The source comes from the sync state or the tags, syncFromStats serves as fallback file
    // metadata and syncToStats as the legacy-group file selection.
    val metrics =
        rememberSettingsSourceOverviewMetrics(
            source = resolveSource(tabState.syncState?.source, tabState.tags),
            fallbackFileMetadata = tabState.syncFromStats,
            fileSelectionForLegacyGroup = tabState.syncToStats,
            tags = tabState.tags,
        )

    val overviewSourceTypes = LocalSourceTypes.current
    // The tag-compatibility layout applies only when LocalSourceTypes contains this source type;
    // the flag reaches rowStateForKind as hasRealSource.
    val usesTagCompatibilityLayout = overviewSourceTypes.contains(presentation.sourceType)

    val rowState = rowStateForKind(
        kind = presentation.sourceKind,
        tags = tabState.tags,
        hasRealSource = usesTagCompatibilityLayout,
        playlistExpanded = expanded,
        onPlaylistHeaderClick = { expanded = true },
        onPlaylistSelected = onTagClick,
    )

    // Despite its name, this opens the disconnect confirmation dialog; on confirm, the removeData
    // choice and hasFullAccess decide through runDialogSourceAction how the logout and delete
    // callbacks are used.
    val onConnect = {
        sourceDialogRequests.showDisconnect(
            SettingsSourceDisconnectRequest(
                config = forSourceType(
                    sourceType = presentation.sourceType,
                    sourceName = presentation.platformName,
                ),
                onConfirm = { removeData ->
                    runDialogSourceAction(
                        hasImportedData = hasFullAccess,
                        callbackPresent = removeData,
                        callback = onLogout,
                        disconnect = onDeleteData,
                    )
                },
            ),
        )
    }
    // Opens the remove-imported-data dialog, whose confirmation calls onDeleteData directly with
    // no further choice.
    val onSync = {
        sourceDialogRequests.showRemoveImportedData(
            SettingsSourceRemoveImportedDataRequest(
                sourceName = presentation.platformName,
                onConfirm = onDeleteData,
            ),
        )
    }

    // The connect click always opens the disconnect dialog, while the remove click is picked per
    // source type by selectSourceAction between that dialog and the remove-data dialog.
    SourceOverviewRow(
        model = SourceOverviewRowModel(
            lists = rowState,
            status = overviewRow(
                state = state,
                providerName = presentation.platformName,
                metrics = metrics,
                accountValue = tabState.username,
                onConnectClick = onConnect,
                onRemoveClick = selectSourceAction(
                    type = presentation.sourceType,
                    primaryAction = onConnect,
                    fallbackAction = onSync,
                ),
            ),
        ),
    )
}

/**
 * Any exception thrown by kindOfSource or while reading the tag's nested source is swallowed and
 * the fallback kind is returned instead.
 */
fun resolveSourceKind(
    tag: Tag,
    fallback: SourceKind,
): SourceKind =
    runCatching { TrackListHelpers.kindOfSource(tag.source.source) }.getOrDefault(fallback)
