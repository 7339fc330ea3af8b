/*
 * Renders the Bandcamp source settings as a Voyager tab. It gets a SourcesViewModel from Koin and
 * collects seven of its state flows into Compose state, so the screen recomposes when any of them
 * changes. It passes their values, plus grouped action callbacks, to
 * SettingsBandcampSourceTabContent. User actions come back as method calls on the same view model,
 * and the view model's flows then carry the updated state back into this tab.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cafe.adriel.voyager.navigator.tab.Tab
import cafe.adriel.voyager.navigator.tab.TabOptions
import com.velnoro.app.ui.shell.settings.SettingsBandcampFullAccessActions
import com.velnoro.app.ui.shell.settings.SettingsBandcampProfileActions
import com.velnoro.app.ui.shell.settings.SettingsBandcampPurchaseDownloadsActions
import com.velnoro.app.ui.shell.settings.SettingsBandcampSourceTabActions
import com.velnoro.app.ui.shell.settings.SettingsBandcampSourceTabContent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * As an object, the tab is a single instance, so every Content call shares one injected model.
 */
internal object BandcampSourceTab : Tab, KoinComponent {

    override val options: TabOptions
        /**
         * Voyager takes the index as an unsigned value, which is why the literal has the u suffix.
         */
        @Composable get() = TabOptions(index = 4u, title = "Bandcamp")

    /**
     * Koin's inject() is lazy, so the view model is resolved on first access, which is the first
     * Content call, and then kept for the object's lifetime.
     */
    private val model: SourcesViewModel by inject()

    @Composable
    override fun Content() {
        // collectAsState on a StateFlow starts from the flow's current value, so the first frame
        // has data. Reading each delegate subscribes this composable to later emissions.
        val screenState by model.state.collectAsState()
        val isConnected by model.isConnected.collectAsState()
        val syncLists by model.syncLists.collectAsState()
        val fullAccessState by model.fullAccessState.collectAsState()
        val statusText by model.statusText.collectAsState()
        val downloadSettingsState by model.sourcesState.collectAsState()
        val attempt by model.platformConnect.collectAsState()

        // Connection details are built into BandcampConnectionsUiState from two screenState fields
        // and two separately collected flows, so a change in any of those four rebuilds it.
        SettingsBandcampSourceTabContent(
            connection = screenState.connectionState,
            lists = screenState.tags,
            isLoadingLists = screenState.isLoadingTags,
            actions = SettingsBandcampSourceTabActions(
                onConnect = { username -> model.onConnectAccountClick(username) },
                onReconnect = {},
                onDisconnect = { model.signOut() },
                onDeleteData = { model.removeBandcampSource() },
                onSyncNow = { model.runSync() },
                onAnalyzeTracksMissingBpmChange = model::setSyncEnabled,
                onListSyncedChange = model::setListSelected,
                fullAccess = SettingsBandcampFullAccessActions(
                    onConnect = model::connectFullAccess,
                    onDisconnect = model::onSignInClicked,
                    onInputChange = model::clearFullAccessError,
                    onSubsonicCollectionChange = model::setFullAccessOption,
                ),
                profile = SettingsBandcampProfileActions(
                    onConnect = model::onConnectAccountClick,
                    onDisconnect = model::onEnableClicked,
                    onInputChange = model::clearProfileError,
                ),
                purchaseDownloads = SettingsBandcampPurchaseDownloadsActions(
                    onFolderPicked = model::pickConnectionFolder,
                    onFormatToggle = model::toggleAutoDownloadFormat,
                    onAutoDownloadDevice = model::setAutoDownloadDeviceId,
                    onResolveMove = model::confirmFolderMove,
                ),
            ),
            syncEnabled = isConnected,
            syncLists = syncLists,
            connections = BandcampConnectionsUiState(
                fullAccess = fullAccessState,
                profileUsername = statusText,
                profileConnecting = screenState.profileConnecting,
                profileError = screenState.profileError,
            ),
            attempt = attempt,
            downloads = downloadSettingsState,
        )
    }
}
