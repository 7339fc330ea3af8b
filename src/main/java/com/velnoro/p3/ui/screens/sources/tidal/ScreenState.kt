package com.velnoro.p3.ui.screens.sources.tidal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cafe.adriel.voyager.navigator.tab.Tab
import cafe.adriel.voyager.navigator.tab.TabOptions
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.ArrowSquareOut
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourcePresentation
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourceTabActions
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourceTabContent
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourceTabState
import com.velnoro.music.ui.designsystem.icons.SourceIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.platform.auth.OAuthPlatform
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.ui.shell.sourcecontract.surfaceForPlatform
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** The Tidal page of Settings → Sources, over [TidalSourcesViewModel]; the settings host names it ScreenState. */
object ScreenState : Tab, KoinComponent {
    private val viewModel: TidalSourcesViewModel by inject()

    override val options: TabOptions
        @Composable get() = TabOptions(index = 7u, title = "Tidal")

    @Composable
    override fun Content() {
        val state by viewModel.state.collectAsState()
        SettingsOAuthSourceTabContent(
            presentation = SettingsOAuthSourcePresentation(
                sourceKind = SourceKind.Tidal,
                sourceType = SourceType.TIDAL,
                platformName = "Tidal",
                connectTitle = "Connect your Tidal",
                connectSubtitle = "Link your Tidal account and sync your playlists with Tangle.",
                connectButtonText = "Connect Tidal",
                connectSourceIcon = requireNotNull(SourceIcons.sourceIcon(SourceKind.Tidal, TangleSourceIconAppearance.Branded)),
                connectButtonIcon = PhosphorIcons.Regular.ArrowSquareOut,
                openSourceUrl = "https://listen.tidal.com",
                connectSurface = surfaceForPlatform(OAuthPlatform.Tidal),
            ),
            tabState = SettingsOAuthSourceTabState(
                authState = state.authState,
                syncState = state.syncState,
                tags = state.tags,
                username = state.username,
                syncFromStats = null,
                syncToStats = null,
                isLoadingTags = state.isLoadingTags,
                isProcessing = state.syncState is SyncState.Completed,
            ),
            actions = SettingsOAuthSourceTabActions(
                // The connect request (disconnectTidal: the old session ends under it), then the sign-in.
                onLogin = { viewModel.disconnectTidal(); viewModel.reconnectTidal() },
                onLogout = { viewModel.clearTidalSource() },
                onCancel = { viewModel.clearTidalSource() },
                onDeleteData = { viewModel.removeSource() },
                onSyncNow = { viewModel.syncAllSources() },
            ),
        )
    }
}
