/*
 * Provides the YouTube Music tab of the sources screen for Voyager tab navigation. Content
 * collects state from a Koin-injected view model and maps it into the shared OAuth source tab
 * state. It pairs that state with fixed YouTube Music text and icons and routes user actions back
 * as view-model calls. Rendering is left to SettingsOAuthSourceTabContent.
 */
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
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourceTabContent
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.ui.shell.sourcecontract.surfaceForPlatform
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

public object YouTubeSourceTab : Tab, KoinComponent {
    /**
     * Resolved lazily through Koin on first access, so the view model must be registered before
     * Content first runs; this object holds one shared instance.
     */
    private val viewModel: YouTubeSourceViewModel by inject()

    override val options: TabOptions
        /**
         * Index 3 keeps this tab distinct from the Spotify tab at index 1.
         */
        @Composable
        get() = TabOptions(index = 3u, title = "YouTube Music")

    @Composable
    override fun Content() {
        // Recomposes the tab whenever the view model emits a new state.
        val state by viewModel.state.collectAsState()
        // The branded icon is looked up with SourceKind.YouTube, and requireNotNull throws
        // IllegalArgumentException if none is found.
        val presentation = SettingsOAuthSourcePresentation(
            sourceKind = SourceKind.YouTube,
            sourceType = SourceType.YOUTUBE_MUSIC,
            platformName = "YouTube Music",
            connectTitle = "Connect your YouTube Music",
            connectSubtitle = "Link your YouTube Music account and sync liked videos and playlists with Tangle.",
            connectButtonText = "Connect YouTube Music",
            connectSourceIcon = requireNotNull(
                SourceIcons.sourceIcon(
                    SourceKind.YouTube,
                    TangleSourceIconAppearance.Branded,
                )
            ),
            connectButtonIcon = PhosphorIcons.Regular.ArrowSquareOut,
            openSourceUrl = "https://music.youtube.com",
            connectSurface = surfaceForPlatform(OAuthPlatform.YouTube),
        )

        // Unlike Spotify, both stat slots are filled: sync-from from localFile and sync-to from
        // localArchive. isProcessing is true only while syncState is Completed. Logout and cancel
        // both call disconnectYouTube, and the default modifier is used.
        SettingsOAuthSourceTabContent(
            presentation = presentation,
            tabState = SettingsOAuthSourceTabState(
                authState = state.authState,
                syncState = state.syncState,
                tags = state.tags,
                username = state.username,
                syncFromStats = state.localFile,
                syncToStats = state.localArchive,
                isLoadingTags = state.isLoadingTags,
                isProcessing = state.syncState is SyncState.Completed,
            ),
            actions = SettingsOAuthSourceTabActions(
                onLogin = { viewModel.reconnect() },
                onLogout = { viewModel.disconnectYouTube() },
                onCancel = { viewModel.disconnectYouTube() },
                onDeleteData = { viewModel.removeSelectedSource() },
                onSyncNow = { viewModel.syncSource() },
            ),
        )
    }
}
