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
import com.velnoro.app.ui.shell.settings.TabContent
import com.velnoro.p3.ui.shell.sourcecontract.surfaceForPlatform
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Tab for linking a Spotify account. As a Kotlin object it is a single instance, so the injected
 * view model is shared across every place this tab is shown.
 */
public object SpotifySourceTab : Tab, KoinComponent {
    private val viewModel: SpotifySourceViewModel by inject()

    /**
     * The index is 1u; tab indexes should stay distinct from other tabs such as YouTube's 3u.
     */
    override val options: TabOptions
        @Composable
        get() = TabOptions(index = 1u, title = "Spotify")

    @Composable
    override fun Content() {
        // Recomposes whenever the view model state flow emits a new value.
        val state by viewModel.state.collectAsState()
        val presentation = SettingsOAuthSourcePresentation(
            sourceKind = SourceKind.Spotify,
            sourceType = SourceType.SPOTIFY,
            settingsLabel = "Spotify",
            title = "Connect your Spotify",
            description = "Link your Spotify account and sync all your songs and playlists with Tangle.",
            connectActionTitle = "Connect Spotify",
            connectedIcon = requireNotNull(
                SourceIcons.sourceIcon(
                    SourceKind.Spotify,
                    TangleSourceIconAppearance.Branded,
                )
            ),
            connectActionIcon = PhosphorIcons.Regular.ArrowSquareOut,
            externalUrl = "https://open.spotify.com",
            surface = surfaceForPlatform(OAuthPlatform.Spotify),
        )

        // Several state fields go under names that differ from the source fields (track as path,
        // album as sourceFile, artist as sourceData, isSyncing as isLoadingTags), and each action
        // runs a view model call other than the one its name suggests. Changing either side means
        // checking what TabContent does with each slot.
        TabContent(
            presentation = presentation,
            state = SettingsOAuthSourceTabState(
                platform = state.platform,
                syncState = state.syncState,
                tags = state.tags,
                path = state.track,
                sourceFile = state.album,
                sourceData = state.artist,
                isLoadingTags = state.isSyncing,
                isOffline = state.isOffline,
            ),
            actions = SettingsOAuthSourceTabActions(
                onConnect = { viewModel.reconnect() },
                onTryAgain = { viewModel.clearSources() },
                onDisconnectConfirm = { viewModel.syncNow() },
                onOpenExternal = { viewModel.removeSource() },
                onDismissMessage = { viewModel.syncSources() },
            ),
            modifier = Modifier,
        )
    }
}
