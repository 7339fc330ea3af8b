/*
 * Builds the Rekordbox tab of the settings screen in Compose and picks one of three layouts
 * (empty, disconnected, connected) from the tab state. The entry composable resolves a status from
 * the combined lists, source and sync snapshot, maps it with the connected flag to a page state,
 * then delegates to private composables for the empty prompt, the overview row, the library
 * location card and the backup section. Nothing is stored here except two saveable dialog flags in
 * the overview row. User intent flows back only through the callbacks in
 * SettingsRekordboxSourceTabActions, passed down unchanged or wrapped in confirmation dialogs.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.labelFor
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.TangleSpacingScale
import com.velnoro.app.ui.screens.sources.SettingsOAuthSourcePageState
import com.velnoro.app.ui.screens.sources.pageStateFromFlags
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractCallbacks
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractSource
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractUiModel

/** The Rekordbox page's state, as its tab builds it. */
typealias RekordboxSourceTabState = com.velnoro.p3.ui.shell.settings.SettingsRekordboxSourceTabState

/**
 * Top-level Rekordbox tab: derives a page state and renders the matching branch. On a compact
 * settings surface it adds a labelled callout and drops the library card, backup section and
 * live-write section.
 */
@Composable
fun SettingsRekordboxSourceTabContent(
    state: RekordboxSourceTabState,
    actions: SettingsRekordboxSourceTabActions,
    modifier: Modifier = Modifier,
    isCompactSettingsSurface: Boolean = false,
) {
    // The status is computed over both list groups together (lists plus extraLists), scoped to the
    // Rekordbox source type only, and is then passed as the saved-account flag below.
    val sourceStatus = OAuthStatusResolver.resolve(
        tags = state.lists + state.extraLists,
        source = state.source,
        sourceTypes = listOf(SourceType.Rekordbox),
        stats = state.syncSnapshot,
    )
    // Combines the connected flag with the resolved status into exactly one of Empty, Disconnected
    // or Connected, which the when below handles exhaustively.
    val pageState = pageStateFromFlags(
        connected = state.isConnected,
        hasSavedAccount = sourceStatus,
    )

    when (pageState) {
        SettingsOAuthSourcePageState.Empty -> {
            // The empty branch wraps its prompt in the not-configured box, which receives the
            // caller's modifier; the inner content uses its own fillMaxWidth modifier.
            SettingsSourceNotConfiguredBox(
                modifier = modifier,
            ) {
                SettingsRekordboxEmptyContent(
                    isCompactSettingsSurface = isCompactSettingsSurface,
                    state = state,
                    actions = actions,
                )
            }
        }

        SettingsOAuthSourcePageState.Disconnected -> {
            Column(
                modifier = modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space24),
                horizontalAlignment = Alignment.Start,
            ) {
                // Compact surfaces show only a labelled callout here, and the library location
                // card is left out.
                if (isCompactSettingsSurface) {
                    TangleCallout(
                        text = labelFor("Rekordbox"),
                    )
                }
                if (!isCompactSettingsSurface) {
                    SettingsSourceLibraryLocationCard(
                        path = state.libraryPath,
                        isLoading = state.isLoading,
                        onPickPath = actions.onPickLibraryPath,
                        onReconnect = actions.onReconnect,
                        errorMessage = state.libraryPathError,
                        canReconnect = !state.isLoading &&
                            state.libraryPathError.isNullOrBlank() &&
                            !state.isBusy,
                    )
                }
                // The overview row takes the same page state, so it can render its disconnected
                // variant from the value chosen above.
                SettingsRekordboxSourceOverviewRow(
                    pageState = pageState,
                    state = state,
                    onPickNewLibrary = actions.onPickLibraryPath,
                    onDisconnect = actions.onDisconnect,
                    onDeleteLibraryData = actions.onDeleteData,
                    isCompactSettingsSurface = isCompactSettingsSurface,
                )
            }
        }

        SettingsOAuthSourcePageState.Connected -> {
            // Spacing is zero in this branch, so the compact callout's own 16 bottom padding is
            // the only gap between it and the overview row.
            Column(
                modifier = modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space0),
                horizontalAlignment = Alignment.Start,
            ) {
                if (isCompactSettingsSurface) {
                    TangleCallout(
                        text = labelFor("Rekordbox"),
                        modifier = Modifier.padding(bottom = TangleDesignSystem.spacing.space16),
                    )
                }
                SettingsRekordboxSourceOverviewRow(
                    pageState = pageState,
                    state = state,
                    onPickNewLibrary = actions.onPickLibraryPath,
                    onDisconnect = actions.onDisconnect,
                    onDeleteLibraryData = actions.onDeleteData,
                    isCompactSettingsSurface = isCompactSettingsSurface,
                )
                if (!isCompactSettingsSurface) {
                    // Backup actions share the tab-wide gate: disabled while loading or busy. The
                    // section additionally disables its buttons while a backup runs.
                    SettingsRekordboxBackupSection(
                        backupName = state.backupName,
                        isBackupInProgress = state.backupFlag,
                        onCreateBackup = actions.onCreateBackup,
                        onUpdateBackup = actions.onUpdateBackup,
                        onRestoreBackup = actions.onRestoreBackup,
                        enabled = !state.isLoading && !state.isBusy,
                    )
                    // Copying the state property and the action into locals lets the null checks
                    // below smart-cast them to non-null.
                    val deckStatus = state.deckStatus
                    val liveWrite = actions.liveWrite
                    // The live-write section appears only when a deck status exists and reports
                    // ready, and a live-write callback set was supplied. If any of the three is
                    // missing, nothing is drawn.
                    if (deckStatus != null && deckStatus.isReady && liveWrite != null) {
                        SettingsRekordboxLiveWriteSection(
                            status = deckStatus,
                            callbacks = liveWrite,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Empty-state content: an optional compact callout plus the shared source empty state, configured
 * for Rekordbox through the source-contract model.
 */
@Composable
private fun SettingsRekordboxEmptyContent(
    isCompactSettingsSurface: Boolean,
    state: RekordboxSourceTabState,
    actions: SettingsRekordboxSourceTabActions,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space24),
        horizontalAlignment = Alignment.Start,
    ) {
        if (isCompactSettingsSurface) {
            TangleCallout(
                text = labelFor("Rekordbox"),
            )
        }
        SourceEmptyState(
            uiModel = SourceContractUiModel(
                source = SourceContractSource.Rekordbox,
                rekordboxLibraryPath = state.libraryPath,
                rekordboxErrorText = state.libraryPathError,
                rekordboxChangeLocationEnabled = !isCompactSettingsSurface,
                sourceActionEnabled = !isCompactSettingsSurface &&
                    !state.isLoading &&
                    state.libraryPathError.isNullOrBlank() &&
                    !state.isBusy,
            ),
            callbacks = SourceContractCallbacks(
                onSourceAction = actions.onReconnect,
                onBandcampUsernameChange = { },
                onChangeRekordboxLocation = actions.onPickLibraryPath,
            ),
        )
    }
}

/**
 * Builds the list state and the status row for one overview row. Its header clicks flip saveable
 * flags, and its folder and remove actions are routed through dialog requests instead of calling
 * the callbacks directly.
 */
@Composable
private fun SettingsRekordboxSourceOverviewRow(
    pageState: SettingsOAuthSourcePageState,
    state: RekordboxSourceTabState,
    onPickNewLibrary: () -> Unit,
    onDisconnect: () -> Unit,
    onDeleteLibraryData: () -> Unit,
    isCompactSettingsSurface: Boolean = false,
) {
    // rememberSaveable keeps these two flags across configuration changes and recreation. The
    // header click lambdas below only ever set them to true.
    var showDisconnect by rememberSaveable { mutableStateOf(false) }
    var showRemoveLibraryData by rememberSaveable { mutableStateOf(false) }
    val tagClickHandler = LocalTagClickHandler.current
    val sourceDialogRequests = LocalSourceDialogRequests.current
    // Main and secondary lists are joined once and reused both for source resolution and for the
    // metrics tags.
    val sources = state.lists + state.extraLists
    val resolvedSource = state.source
        ?: resolveSource(state.syncState?.source, sources) as? Source.Rekordbox

    val sourceMetrics = rememberSettingsSourceOverviewMetrics(
        source = resolvedSource,
        fallbackFileMetadata = state.syncSnapshot,
        fileSelectionForLegacyGroup = state.lastSync,
        tags = sources,
    )
    // Whether Rekordbox is among the enabled source types, taken from the composition local and
    // passed on as hasRealSource.
    val isSourceEnabled = LocalSourceTypes.current.contains(SourceType.Rekordbox)
    val rowState = rekordboxRowState(
        playlists = state.lists,
        secondaryLists = state.extraLists,
        hasRealSource = isSourceEnabled,
        playlistsExpanded = showDisconnect,
        secondaryExpanded = showRemoveLibraryData,
        onPlaylistsHeaderClick = { showDisconnect = true },
        onSecondaryHeaderClick = { showRemoveLibraryData = true },
        onPlaylistSelected = tagClickHandler,
    )
    val overviewRow = rekordboxOverviewRow(
        state = pageState,
        metrics = sourceMetrics,
        databasePath = state.libraryPath,
        onSelectFolderClick = onPickNewLibrary,
        onChangeFolderClick = {
            sourceDialogRequests.showDisconnect(
                SettingsSourceDisconnectRequest(
                    config = SettingsSourceDisconnectDialogConfig.default(),
                    // The dialog reports whether the imported library data should be removed as well.
                    onConfirm = { deleteData ->
                        if (deleteData) {
                            // Only the delete callback runs in this case. onDisconnect is not
                            // called as well.
                            onDeleteLibraryData()
                        } else {
                            // Without the delete choice, the source is only disconnected and the
                            // imported data is left in place.
                            onDisconnect()
                        }
                    },
                ),
            )
        },
        onRemoveClick = {
            sourceDialogRequests.showRemoveImportedData(
                SettingsSourceRemoveImportedDataRequest(
                    sourceName = "Rekordbox",
                    accountNoun = "library",
                    onConfirm = onDeleteLibraryData,
                ),
            )
        },
        hideActions = isCompactSettingsSurface,
    )

    // The lists state and the status row are combined into a single model for the shared overview
    // row.
    SourceOverviewRow(
        model = SourceOverviewRowModel(
            lists = rowState,
            status = overviewRow,
        ),
    )
}

/**
 * Card showing the current library path with change and reconnect buttons. It stacks vertically
 * under compact shell chrome and sits side by side otherwise.
 */
@Composable
fun SettingsSourceLibraryLocationCard(
    path: String,
    isLoading: Boolean,
    onPickPath: () -> Unit,
    onReconnect: () -> Unit,
    modifier: Modifier = Modifier,
    errorMessage: String? = null,
    canReconnect: Boolean = true,
) {
    val spacing = TangleDesignSystem.spacing
    val shape = RoundedCornerShape(TangleDesignSystem.radii.md)
    // The layout follows the shell chrome local, not the isCompactSettingsSurface flag used
    // elsewhere in this file.
    val isCompact = ShellChromeLocals.current == ShellChrome.Compact
    // Width, background and padding are shared by both layouts. The caller's modifier is applied
    // first, so its constraints wrap these.
    val baseModifier = modifier
        .fillMaxWidth()
        .background(settingsCardBackgroundColor(), shape)
        .padding(horizontal = spacing.space24, vertical = spacing.space16)

    if (isCompact) {
        Column(
            modifier = baseModifier,
            verticalArrangement = Arrangement.spacedBy(spacing.space12),
        ) {
            SettingsLibraryLocationContent(
                spacing = spacing,
                path = path,
                errorMessage = errorMessage,
                isLoading = isLoading,
                modifier = Modifier.fillMaxWidth(),
            )
            SettingsLibraryLocationActions(
                spacing = spacing,
                canReconnect = canReconnect,
                onPickPath = onPickPath,
                onReconnect = onReconnect,
            )
        }
    } else {
        Row(
            modifier = baseModifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(spacing.space24),
        ) {
            SettingsLibraryLocationContent(
                spacing = spacing,
                path = path,
                errorMessage = errorMessage,
                isLoading = isLoading,
                modifier = Modifier.weight(1f),
            )
            SettingsLibraryLocationActions(
                spacing = spacing,
                canReconnect = canReconnect,
                onPickPath = onPickPath,
                onReconnect = onReconnect,
            )
        }
    }
}

/**
 * Title, folder icon with path, and an optional error line for the library location card.
 */
@Composable
private fun SettingsLibraryLocationContent(
    spacing: TangleSpacingScale,
    path: String,
    errorMessage: String?,
    isLoading: Boolean,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
    ) {
        TangleText(
            text = "Library location",
            style = TangleDesignSystem.typography.titleSmall,
            color = DesignColors.Text.Title.primary,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.space4),
        ) {
            TangleIcon(
                icon = com.velnoro.music.ui.designsystem.icons.AppIcons.folder,
                contentDescription = null,
                size = TangleIconSize.Icon20,
                tint = DesignColors.Icon.Neutral.primary,
            )
            // The path stays on a single line and is ellipsized when too long. It turns the
            // disabled colour while loading so stale paths read as inactive.
            TangleText(
                text = path,
                modifier = Modifier.weight(1f),
                style = TangleDesignSystem.typography.bodyMedium,
                color = if (isLoading) DesignColors.Text.Body.disabled else DesignColors.Text.Body.primary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Only null hides the error line. An empty or blank string still renders an empty text
        // node with error semantics.
        if (errorMessage != null) {
            TangleText(
                text = errorMessage,
                modifier = Modifier.semantics {
                    // The error semantics plus a polite live region let accessibility services
                    // announce the message when it appears, without interrupting current speech.
                    error(errorMessage)
                    liveRegion = LiveRegionMode.Polite
                },
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.Text.Status.error,
            )
        }
    }
}

/**
 * The two card buttons: change location is always enabled, while reconnect follows canReconnect.
 */
@Composable
private fun SettingsLibraryLocationActions(
    spacing: TangleSpacingScale,
    canReconnect: Boolean,
    onPickPath: () -> Unit,
    onReconnect: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.Top,
    ) {
        TangleButton(
            label = "Change location",
            onClick = onPickPath,
            modifier = Modifier.semantics {
                // Overrides the spoken label with a fuller description than the visible "Change
                // location" text.
                contentDescription = "Change Rekordbox library location"
            },
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            leadingIcon = null,
            trailingIcon = null,
        )
        TangleButton(
            label = "Reconnect",
            onClick = onReconnect,
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Filled,
            tone = TangleButtonTone.Neutral,
            leadingIcon = null,
            trailingIcon = com.velnoro.music.ui.designsystem.icons.AppIcons.arrowsClockwise,
            enabled = canReconnect,
        )
    }
}

/**
 * Backup card with two variants chosen by whether a backup name exists: restore plus update when
 * one does, a single create button when it does not.
 */
@Composable
fun SettingsRekordboxBackupSection(
    backupName: String?,
    isBackupInProgress: Boolean,
    onCreateBackup: () -> Unit,
    onUpdateBackup: () -> Unit,
    onRestoreBackup: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val shape = RoundedCornerShape(TangleDesignSystem.radii.md)
    // A null or blank name counts as no backup point. For example, " " shows the create variant,
    // while "Backup 1" shows restore and update.
    val hasBackupPoint = !backupName.isNullOrBlank()

    TangleSection(
        title = "Rekordbox backup",
        modifier = modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(settingsCardBackgroundColor(), shape)
                .padding(horizontal = spacing.space24, vertical = spacing.space16),
            verticalArrangement = Arrangement.spacedBy(spacing.space16),
            horizontalAlignment = Alignment.Start,
        ) {
            if (hasBackupPoint) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(spacing.space16),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(spacing.space4),
                    ) {
                        TangleText(
                            text = "Rekordbox backup",
                            style = TangleDesignSystem.typography.titleSmall,
                            color = DesignColors.Text.Title.primary,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TangleIcon(
                                icon = AppIcons.floppyDisk,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = DesignColors.Icon.Neutral.primary,
                            )
                            // The fallback to an empty string only satisfies the nullable type
                            // here. This branch runs only when the name is not blank.
                            TangleText(
                                text = backupName ?: "",
                                style = TangleDesignSystem.typography.bodyMedium,
                                color = DesignColors.Text.Body.primary,
                                maxLines = 1,
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(spacing.space12, Alignment.End),
                        verticalAlignment = Alignment.Top,
                    ) {
                        TangleButton(
                            label = "Restore from backup",
                            onClick = onRestoreBackup,
                            size = TangleButtonSize.Small,
                            appearance = TangleButtonAppearance.Tonal,
                            tone = TangleButtonTone.Neutral,
                            leadingIcon = AppIcons.arrowCounterClockwise,
                            trailingIcon = null,
                            enabled = enabled && !isBackupInProgress,
                        )
                        // While in progress, the update button shows a loading indicator, swaps
                        // its label to "Updating..." and is disabled, so repeated taps cannot
                        // queue more updates.
                        TangleButton(
                            label = if (isBackupInProgress) "Updating..." else "Update backup point",
                            onClick = onUpdateBackup,
                            size = TangleButtonSize.Small,
                            appearance = TangleButtonAppearance.Filled,
                            tone = TangleButtonTone.Neutral,
                            leadingIcon = AppIcons.plus,
                            trailingIcon = null,
                            loading = isBackupInProgress,
                            enabled = enabled && !isBackupInProgress,
                        )
                    }
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(spacing.space8),
                    horizontalAlignment = Alignment.Start,
                ) {
                    TangleText(
                        text = "Rekordbox backup",
                        style = TangleDesignSystem.typography.titleSmall,
                        color = DesignColors.Text.Title.primary,
                    )
                    TangleText(
                        text = "Create a backup of your Rekordbox library to restore later.",
                        style = TangleDesignSystem.typography.bodyMedium,
                        color = DesignColors.Text.Body.secondary,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Same in-progress handling as the update button: a "Creating..." label, a
                    // loading indicator and a disabled state until the flag clears.
                    TangleButton(
                        label = if (isBackupInProgress) "Creating..." else "Create backup",
                        onClick = onCreateBackup,
                        size = TangleButtonSize.Small,
                        appearance = TangleButtonAppearance.Filled,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = AppIcons.plus,
                        trailingIcon = null,
                        loading = isBackupInProgress,
                        enabled = enabled && !isBackupInProgress,
                    )
                }
            }
        }
    }
}

/** The background of a settings card: the neutral surface. */
@Composable
internal fun settingsCardBackgroundColor(): androidx.compose.ui.graphics.Color = DesignColors.Background.Neutral.surface
