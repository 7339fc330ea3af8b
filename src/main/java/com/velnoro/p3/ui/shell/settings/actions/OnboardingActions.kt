/*
 * Shows the settings page for one chosen music source and, for most sources, adds a Sync section
 * below it. SettingsSourcePageHost maps the destination to a tab and provides the tag-click and
 * item-action callbacks as composition locals so the tab's content can reach them.
 * SettingsPlatformSyncBlock turns the optional sync and ignored-changes models into rows, showing
 * each row only when its model or state exists. The ignored-differences dialog is driven by
 * selection state held in IgnoredChangesViewModel: opening the row selects this source, and
 * clearing the selection hides the dialog again.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.navigator.tab.Tab

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.app.ui.screens.sources.SoundcloudSourceTab
import com.velnoro.app.ui.screens.sources.SpotifyCsvSourceTab
import com.velnoro.app.ui.screens.sources.SpotifySourceTab
import com.velnoro.app.ui.screens.sources.YouTubeSourceTab
import com.velnoro.app.ui.screens.sources.RekordboxSourceTab
import com.velnoro.app.ui.screens.sources.BandcampSourceTab
import com.velnoro.app.ui.screens.sources.FileSourceTab
import com.velnoro.app.ui.screens.sources.DiscogsSourceTab
import com.velnoro.p3.ui.screens.sources.injection.LocalFilesTab
import com.velnoro.p3.ui.screens.sources.itunes.ITunesSourceTab
import com.velnoro.p3.ui.screens.sources.tidal.ScreenState
import com.velnoro.app.ui.screens.sources.musicservers.MusicServersSourceTab
import com.velnoro.app.ui.shell.settings.SettingsDestination
import com.velnoro.app.ui.shell.settings.IgnoredChangesViewModel
import com.velnoro.app.ui.shell.settings.SyncSettingsModel
import com.velnoro.app.ui.shell.settings.LocalTagClickHandler
import com.velnoro.app.ui.shell.settings.LocalOnItemAction
import com.velnoro.app.ui.shell.settings.SettingsEmbeddedSourceHost
import com.velnoro.app.ui.shell.settings.SettingsIgnoredDifferencesDialog
import com.velnoro.app.ui.shell.settings.SettingsIgnoredDifferencesRow
import com.velnoro.app.ui.shell.settings.SettingsLiveSyncPlatformRow
import com.velnoro.app.ui.shell.settings.toSourceType

import kotlinx.coroutines.flow.flowOf

@Composable
fun SettingsSourcePageHost(
    destination: SettingsDestination.MusicSource,
    onOpenBackupModal: () -> Unit,
    onTagClick: (Tag) -> Unit = {},
    ignoredChangesModel: IgnoredChangesViewModel? = null,
    syncModel: SyncSettingsModel? = null,
    onItemAction: (SettingsDestination) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Each destination maps to one tab object. Only the Rekordbox tab is built with an argument,
    // which hands it the backup-modal callback.
    val tab: Tab? = when (destination) {
        SettingsDestination.MusicSource.Rekordbox -> RekordboxSourceTab(onOpenBackupModal = onOpenBackupModal)
        SettingsDestination.MusicSource.YouTube -> YouTubeSourceTab
        SettingsDestination.MusicSource.Bandcamp -> BandcampSourceTab
        SettingsDestination.MusicSource.Soundcloud -> SoundcloudSourceTab
        SettingsDestination.MusicSource.File -> FileSourceTab
        SettingsDestination.MusicSource.Discogs -> DiscogsSourceTab
        SettingsDestination.MusicSource.Spotify -> SpotifySourceTab
        SettingsDestination.MusicSource.SpotifyCsv -> SpotifyCsvSourceTab
        SettingsDestination.MusicSource.Tidal -> ScreenState
        SettingsDestination.MusicSource.AppleMusic -> LocalFilesTab
        SettingsDestination.MusicSource.ITunes -> ITunesSourceTab
        SettingsDestination.MusicSource.MusicServers -> MusicServersSourceTab
    }

    if (tab != null) {
        // Both layout branches sit inside these providers, so any tab content that reads
        // LocalTagClickHandler or LocalOnItemAction gets the caller's lambdas. When the caller
        // passes nothing, these are the no-op defaults.
        CompositionLocalProvider(
            LocalTagClickHandler provides onTagClick,
            LocalOnItemAction provides onItemAction,
        ) {
            // File is drawn on its own in a full-size box pinned to the top-left, outside the
            // embedded host and with no Sync section.
            if (destination == SettingsDestination.MusicSource.File) {
                Box(
                    modifier = modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    tab.Content()
                }
            } else {
                SettingsEmbeddedSourceHost(modifier = modifier) {
                    tab.Content()
                    // The Sync block is added only when the destination converts to a SourceType.
                    // A null result from toSourceType leaves the page with the tab content alone.
                    destination.toSourceType()?.let { sourceType ->
                        SettingsPlatformSyncBlock(
                            sourceType = sourceType,
                            syncModel = syncModel,
                            ignoredChangesModel = ignoredChangesModel,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SettingsPlatformSyncBlock(
    sourceType: SourceType,
    syncModel: SyncSettingsModel?,
    ignoredChangesModel: IgnoredChangesViewModel?,
) {
    // Keying on both sourceType and syncModel means a new flow is built only when one of them
    // changes, not on every recomposition. With no syncModel, flowOf(null) keeps the state at
    // null, so no live-sync row appears.
    val liveSyncState by remember(sourceType, syncModel) {
        syncModel?.observeSourceState(sourceType) ?: flowOf(null)
    }.collectAsState(initial = null)
    // The value is copied into a plain local because Kotlin cannot smart-cast a delegated
    // property. The local lets the null checks below narrow it to non-null.
    val liveState = liveSyncState

    // When neither row could be drawn, the whole titled section is skipped instead of showing an
    // empty "Sync" header.
    if (liveState == null && ignoredChangesModel == null) {
        return
    }

    TangleSection(
        title = "Sync",
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.gap),
            horizontalAlignment = Alignment.Start,
        ) {
            // A non-null liveState can only come from syncModel's flow. The syncModel check also
            // smart-casts it for use inside the toggle callback.
            if (liveState != null && syncModel != null) {
                SettingsLiveSyncPlatformRow(
                    platformName = sourceType.label(),
                    liveState = liveState,
                    onEnabledChange = { enabled ->
                        syncModel.setSourceEnabled(sourceType, enabled)
                    },
                )
            }
            if (ignoredChangesModel != null) {
                SettingsIgnoredDifferencesSection(
                    sourceType = sourceType,
                    ignoredChangesModel = ignoredChangesModel,
                )
            }
        }
    }
}

@Composable
private fun SettingsIgnoredDifferencesSection(
    sourceType: SourceType,
    ignoredChangesModel: IgnoredChangesViewModel,
) {
    val sourceName = sourceType.label()
    // The flow is remembered per sourceType, and the list starts empty. Until the first emission
    // arrives, the row shows a count of 0.
    val differences by remember(sourceType) {
        ignoredChangesModel.observeChanges(sourceType, sourceName)
    }.collectAsState(initial = emptyList())
    // No initial value is passed, which means state is a StateFlow. Every source section on screen
    // observes this same shared selection.
    val dialogState by ignoredChangesModel.state.collectAsState()

    SettingsIgnoredDifferencesRow(
        source = sourceName,
        count = differences.size,
        onOpen = {
            ignoredChangesModel.selectSource(sourceType)
        },
    )

    // Only the section whose source matches the model's selection shows the dialog. For example,
    // opening the Spotify row leaves every other source's dialog hidden. onDone clears the
    // selection, which closes the dialog, and showApplyHint follows the model's removedAny flag.
    if (dialogState.sourceType == sourceType) {
        SettingsIgnoredDifferencesDialog(
            source = sourceName,
            items = differences,
            showApplyHint = dialogState.removedAny,
            onRemove = ignoredChangesModel::undoChange,
            onDone = ignoredChangesModel::clearSelection,
        )
    }
}
