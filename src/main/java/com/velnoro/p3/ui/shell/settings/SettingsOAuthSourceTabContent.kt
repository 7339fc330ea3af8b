package com.velnoro.p3.ui.shell.settings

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
    // Authorizing is derived from tags, sync status and sync stats together, so a source can count
    // as authorizing even when the sync status alone does not say so.
    val isAuthorizing = OAuthStatusResolver.resolveAuthorizing(
        tabState.tags,
        tabState.syncState?.status,
        listOf(presentation.sourceType),
        tabState.syncFromStats,
    )
    // The page state decides which of the three branches below renders; Disconnected and Connected
    // share one layout and differ only through the state passed to the row.
    val state = pageStateOf(tabState.authState, tabState.syncState, isAuthorizing)
    val emptyUi =
        createEmptyConnectUi(
            authState = tabState.authState,
            isProcessing = tabState.isProcessing,
        )
    when (state) {
        SettingsOAuthSourcePageState.Empty -> {
            // When the source kind has no contract mapping, the generic connect panel below is
            // shown instead of the contract empty state.
            toContractSource(presentation.sourceKind)?.let { contractSource ->
                SettingsSourceNotConfiguredBox(modifier = modifier) {
                    SourceEmptyState(
                        model =
                        SourceContractUiModel(
                            source = contractSource,
                            isPrimarySyncEnabled = emptyUi.primaryEnabled,
                            isCancelVisible = emptyUi.waitingForBrowser,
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
                SourceConnectPanel(
                    title = presentation.connectTitle,
                    subtitle = presentation.connectSubtitle,
                    sourceKind = presentation.sourceKind,
                    sourceIcon = presentation.connectSourceIcon,
                    action =
                    PanelCardAction(
                        text = presentation.connectButtonText,
                        icon = presentation.connectButtonIcon,
                        onClick = actions.onLogin,
                    ),
                    isActionEnabled = emptyUi.isSyncing,
                )
            }
        }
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
    // rememberSaveable keeps the expanded flag across recomposition and configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val hasFullAccess = SourceTypes2.isFullAccessSupported(presentation.sourceType)
    val onTagClick = LocalTagClickHandler.current
    val sourceDialogRequests = LocalSourceDialogRequests.current
    val metrics =
        SettingsSourceOverviewMetricsResolver.rememberSettingsSourceOverviewMetrics(
            status = effectiveSyncStatus(tabState.syncState?.status, tabState.tags),
            lastSyncFromMillis = tabState.syncFromStats,
            lastSyncToMillis = tabState.syncToStats,
            tags = tabState.tags,
        )

    val overviewSourceTypes = LocalSourceTypes.current
    // Sources listed in LocalSourceTypes render their tags with the legacy layout.
    val usesTagCompatibilityLayout = overviewSourceTypes.contains(presentation.sourceType)

    // Expansion only ever turns on here; the saved flag stays true for the life of this row,
    // including across configuration changes, because rememberSaveable keeps it.
    val rowState = SettingsSourceRows.rowStateForKind(
        kind = presentation.sourceKind,
        tags = tabState.tags,
        usesLegacyTagLayout = usesTagCompatibilityLayout,
        expanded = expanded,
        onToggleExpand = { expanded = true },
        onTagClick = onTagClick,
    )

    // Despite the name, this opens the disconnect dialog; the user's choice to remove data is only
    // honoured when the source type supports full access.
    val onConnect = {
        sourceDialogRequests.showDisconnect(
            SettingsSourceDisconnectRequest(
                config = SettingsSourceDialogs.createDialogState(
                    sourceType = presentation.sourceType,
                    sourceName = presentation.platformName,
                ),
                onConfirm = { removeData ->
                    SettingsSourceDialogs.runSourceAction(
                        supportsClearData = hasFullAccess,
                        deleteData = removeData,
                        onLogout = onLogout,
                        onDeleteData = onDeleteData,
                    )
                },
            ),
        )
    }
    // Asks for confirmation before removing imported data; onDeleteData runs only from the
    // dialog's confirm.
    val onSync = {
        sourceDialogRequests.showRemoveImportedData(
            SettingsSourceRemoveImportedDataRequest(
                sourceName = presentation.platformName,
                onConfirm = onDeleteData,
            ),
        )
    }

    SourceOverviewRow(
        model = SourceOverviewRowModel(
            row = rowState,
            status = SettingsSourceRows.overviewRow(
                state = state,
                platformName = presentation.platformName,
                metrics = metrics,
                connectedUsername = tabState.username,
                onConnect = onConnect,
                onSync = SettingsSourceRows.pickByType(
                    sourceType = presentation.sourceType,
                    onConnect = onConnect,
                    onSync = onSync,
                ),
            ),
        ),
    )
}

/**
 * Falls back when the tag's source cannot be mapped to a kind, because runCatching turns any
 * exception from the lookup into the fallback.
 */
fun resolveSourceKind(
    tag: Tag,
    fallback: SourceKind,
): SourceKind =
    runCatching { TrackListHelpers.kindOfSource(tag.source.source) }.getOrDefault(fallback)
