/*
 * Provides the Spotify tab of the sources screen for Voyager tab navigation. Content collects
 * state from a Koin-injected view model and maps it into the shared OAuth source tab state. It
 * pairs that state with fixed Spotify text and icons and routes user actions back as view-model
 * calls. Rendering is left to SettingsOAuthSourceTabContent.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.tab.Tab
import cafe.adriel.voyager.navigator.tab.TabOptions
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.ArrowSquareOut
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.platform.auth.OAuthPlatform
import com.velnoro.music.ui.designsystem.icons.SourceIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourcePresentation
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourceTabActions
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourceTabState
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourceTabContent
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.ui.shell.sourcecontract.surfaceForPlatform
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

public object SpotifySourceTab : Tab, KoinComponent {
    /**
     * Resolved lazily through Koin on first access, so the view model must be registered before
     * Content first runs; this object holds a single instance for all compositions.
     */
    private val viewModel: SpotifySourceViewModel by inject()

    override val options: TabOptions
        /**
         * Index 1 keeps this tab distinct from the YouTube Music tab, which uses index 3.
         */
        @Composable
        get() = TabOptions(index = 1u, title = "Spotify")

    @Composable
    override fun Content() {
        // Recomposes the tab whenever the view model emits a new state.
        val state by viewModel.state.collectAsState()
        // requireNotNull throws IllegalArgumentException if SourceIcons has no branded Spotify
        // icon.
        val presentation = SettingsOAuthSourcePresentation(
            sourceKind = SourceKind.Spotify,
            sourceType = SourceType.SPOTIFY,
            platformName = "Spotify",
            connectTitle = "Connect your Spotify",
            connectSubtitle = "Link your Spotify account and sync all your songs and playlists with Tangle.",
            connectButtonText = "Connect Spotify",
            connectSourceIcon = requireNotNull(
                SourceIcons.sourceIcon(
                    SourceKind.Spotify,
                    TangleSourceIconAppearance.Branded,
                )
            ),
            connectButtonIcon = PhosphorIcons.Regular.ArrowSquareOut,
            openSourceUrl = "https://open.spotify.com",
            connectSurface = surfaceForPlatform(OAuthPlatform.Spotify),
        )

        // Sync-from stats come from the metadata of the last successful file sync, or null if
        // none; sync-to stats are always null here. isProcessing is true only while syncState is
        // Completed. Logout and cancel both call clearSources.
        SettingsOAuthSourceTabContent(
            presentation = presentation,
            tabState = SettingsOAuthSourceTabState(
                authState = state.authState,
                syncState = state.syncState,
                tags = state.tags,
                username = state.username,
                syncFromStats = state.fileSyncSuccess?.metadata,
                syncToStats = null,
                isLoadingTags = state.isLoadingTags,
                isProcessing = state.syncState is SyncState.Completed,
            ),
            actions = SettingsOAuthSourceTabActions(
                onLogin = { viewModel.reconnect() },
                onLogout = { viewModel.clearSources() },
                onCancel = { viewModel.clearSources() },
                onDeleteData = { viewModel.removeSource() },
                onSyncNow = { viewModel.syncSources() },
            ),
            modifier = Modifier,
        )
    }
}
