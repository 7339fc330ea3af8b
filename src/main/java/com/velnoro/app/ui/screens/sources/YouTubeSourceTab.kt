package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
 * Tab for linking a YouTube Music account. It is a single object, so one view model instance backs
 * it for the whole app.
 */
public object YouTubeSourceTab : Tab, KoinComponent {
    private val viewModel: YouTubeSourceViewModel by inject()

    /**
     * Index 3u sets this tab's position among the tabs. It should not collide with Spotify's 1u.
     */
    override val options: TabOptions
        @Composable
        get() = TabOptions(index = 3u, title = "YouTube Music")

    @Composable
    override fun Content() {
        val state by viewModel.state.collectAsState()
        val presentation = SettingsOAuthSourcePresentation(
            sourceKind = SourceKind.YouTube,
            sourceType = SourceType.YOUTUBE_MUSIC,
            settingsLabel = "YouTube Music",
            title = "Connect your YouTube Music",
            description = "Link your YouTube Music account and sync liked videos and playlists with Tangle.",
            connectActionTitle = "Connect YouTube Music",
            connectedIcon = requireNotNull(
                SourceIcons.sourceIcon(
                    SourceKind.YouTube,
                    TangleSourceIconAppearance.Branded,
                )
            ),
            connectActionIcon = PhosphorIcons.Regular.ArrowSquareOut,
            externalUrl = "https://music.youtube.com",
            surface = surfaceForPlatform(OAuthPlatform.YouTube),
        )

        // As in the Spotify tab, state fields are passed under other names (track as path, album
        // as sourceFile, artist as sourceData, isSyncing as isLoadingTags). Each action slot calls
        // a view model method whose name differs from the slot, so edits must keep both sides in
        // step.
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
                onTryAgain = { viewModel.disconnectYouTube() },
                onDisconnectConfirm = { viewModel.disconnect() },
                onOpenExternal = { viewModel.removeSelectedSource() },
                onDismissMessage = { viewModel.syncSource() },
            ),
        )
    }
}
