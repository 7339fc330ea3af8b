package com.velnoro.p3.ui.screens.sources.injection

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

/** The Apple Music page of Settings → Sources, over [AppleMusicViewModel]. */
object LocalFilesTab : Tab, KoinComponent {
    private val viewModel: AppleMusicViewModel by inject()

    override val options: TabOptions
        @Composable get() = TabOptions(index = 8u, title = "Apple Music")

    @Composable
    override fun Content() {
        val state by viewModel.state.collectAsState()
        SettingsOAuthSourceTabContent(
            presentation = SettingsOAuthSourcePresentation(
                sourceKind = SourceKind.AppleMusic,
                sourceType = SourceType.APPLE_MUSIC,
                platformName = "Apple Music",
                connectTitle = "Connect your Apple Music",
                connectSubtitle = "Link your Apple Music library and sync your playlists with Tangle.",
                connectButtonText = "Connect Apple Music",
                connectSourceIcon = requireNotNull(SourceIcons.sourceIcon(SourceKind.AppleMusic, TangleSourceIconAppearance.Branded)),
                connectButtonIcon = PhosphorIcons.Regular.ArrowSquareOut,
                openSourceUrl = "https://music.apple.com",
                connectSurface = surfaceForPlatform(OAuthPlatform.APPLE_MUSIC),
            ),
            tabState = SettingsOAuthSourceTabState(
                authState = state.authState,
                syncState = state.syncState,
                tags = state.tags,
                username = state.username,
                syncFromStats = state.fileMetadata,
                syncToStats = state.fileSelection,
                isLoadingTags = state.isLoadingTags,
                isProcessing = state.syncState is SyncState.Completed,
            ),
            actions = SettingsOAuthSourceTabActions(
                onLogin = { viewModel.disconnect() },
                onLogout = { viewModel.startSignIn() },
                onCancel = { viewModel.clearSession() },
                onDeleteData = { viewModel.removeSource() },
                onSyncNow = { viewModel.syncNow() },
            ),
        )
    }
}
