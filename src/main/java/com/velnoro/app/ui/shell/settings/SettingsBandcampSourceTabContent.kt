package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.screens.sources.BandcampConnectAttempt
import com.velnoro.app.ui.screens.sources.BandcampConnectionsUiState
import com.velnoro.app.ui.screens.sources.BandcampPurchaseDownloadsUiState
import com.velnoro.app.ui.screens.sources.SourcesViewModel.ConnectionState
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleSwitch
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractCallbacks
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractSource
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractUiModel

/** Bandcamp's lists that can sync, by their kind (the id the sync choice keeps). */
private val bandcampLists = listOf(PlatformListKinds.BandcampPurchased to "Purchases", PlatformListKinds.BandcampFan to "Wishlist")

/**
 * The Bandcamp page of Settings → Sources: while nothing is connected, the source contract's
 * username form; once connected, the account (sync now, disconnect, delete its data), the lists
 * that sync and the synced ones, then the full-access sign-in and the purchase downloads.
 */
@Composable
internal fun SettingsBandcampSourceTabContent(
    connection: ConnectionState,
    lists: List<Tag>,
    isLoadingLists: Boolean,
    actions: SettingsBandcampSourceTabActions,
    syncEnabled: Boolean,
    syncLists: PreferencesRepository.BandcampSyncLists,
    connections: BandcampConnectionsUiState,
    attempt: BandcampConnectAttempt,
    downloads: BandcampPurchaseDownloadsUiState?,
    modifier: Modifier = Modifier,
) {
    val username = connections.profileUsername
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space24),
    ) {
        if (username == null) {
            var typed by rememberSaveable { mutableStateOf("") }
            val error = connections.profileError?.let(ConnectionMessages::errorText)
                ?: attempt.fullAccessError?.let { "Signing in to Bandcamp in the browser isn't available here." }
            SourceEmptyState(
                uiModel = SourceContractUiModel(
                    source = SourceContractSource.Bandcamp,
                    bandcampUsername = typed,
                    bandcampErrorText = error,
                    bandcampActionLoading = connections.profileConnecting || attempt.inProgress,
                ),
                callbacks = SourceContractCallbacks(
                    onSourceAction = { actions.onConnect(typed.trim()) },
                    onBandcampUsernameChange = { typed = it; actions.profile.onInputChange() },
                    onChangeRekordboxLocation = {},
                ),
            )
        } else {
            TangleSection(title = "Bandcamp", modifier = Modifier.testTag("settings:bandcamp-account")) {
                TangleText(
                    when (connection) {
                        is ConnectionState.SyncInProgress -> connection.message
                        is ConnectionState.FailedToSync -> connection.message ?: "The last sync failed."
                        else -> ConnectionMessages.connectedText(username)
                    },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8)) {
                    TangleButton(text = "Sync now", onClick = actions.onSyncNow, modifier = Modifier.testTag("settings:bandcamp:sync"))
                    TangleButton(
                        text = "Disconnect",
                        onClick = actions.onDisconnect,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Neutral,
                        modifier = Modifier.testTag("settings:bandcamp:disconnect"),
                    )
                    TangleButton(
                        text = "Delete data",
                        onClick = actions.onDeleteData,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Neutral,
                        modifier = Modifier.testTag("settings:bandcamp:delete"),
                    )
                }
            }
            TangleSection(title = "Lists that sync") {
                // While none is chosen, all of them sync.
                val chosen = syncLists.selectedIds
                bandcampLists.forEach { (id, name) ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8)) {
                        TangleSwitch(
                            checked = chosen.isEmpty() || id in chosen,
                            onCheckedChange = { on ->
                                if (chosen.isEmpty() && !on) {
                                    bandcampLists.filter { it.first != id }.forEach { actions.onListSyncedChange(it.first, true) }
                                } else {
                                    actions.onListSyncedChange(id, on)
                                }
                            },
                            testTag = "settings:bandcamp:list:$id",
                        )
                        TangleText(name)
                    }
                }
                if (!isLoadingLists) lists.forEach { TangleText(it.name, style = TangleDesignSystem.typography.bodySmall) }
            }
        }
        SettingsBandcampFullAccessSection(connections.fullAccess, actions.fullAccess)
        SettingsBandcampPurchaseDownloadsSection(downloads, actions.purchaseDownloads)
    }
}
