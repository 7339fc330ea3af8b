/*
 * Shows the Discogs entry among the source tabs by reusing the shared OAuth source settings
 * screen. On each recomposition it rebuilds three inputs from its view model: fixed Discogs
 * presentation values, a snapshot of the current state, and action callbacks. It then hands all
 * three to SettingsOAuthSourceTabContent.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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

object DiscogsSourceTab : Tab, KoinComponent {
    /**
     * Resolved lazily through Koin on first access. Because the tab is an object, that one
     * resolved instance serves every composition of this tab.
     */
    private val viewModel: DiscogsSourceViewModel by inject()

    override val options: TabOptions
        @Composable get() =
            TabOptions(
                index = 6u,
                title = "Discogs",
            )

    @Composable
    override fun Content() {
        // collectAsState subscribes to the view model's state and recomposes on each emission, so
        // every state.value read below sees the latest snapshot.
        val state = viewModel.state.collectAsState()
        // Rebuilt from constants on every recomposition. requireNotNull throws
        // IllegalArgumentException if SourceIcons has no Discogs icon for the default appearance,
        // so a missing icon fails the first time the tab is shown.
        val presentation =
            SettingsOAuthSourcePresentation(
                sourceKind = SourceKind.Discogs,
                sourceType = SourceType.Discogs,
                platformName = "Discogs",
                connectTitle = "Connect your Discogs",
                connectSubtitle = "Link your Discogs account and sync your collection and wantlist with Tangle.",
                connectButtonText = "Connect Discogs",
                connectSourceIcon = requireNotNull(SourceIcons.sourceIcon(SourceKind.Discogs, TangleSourceIconAppearance.Default)),
                connectButtonIcon = PhosphorIcons.Regular.ArrowSquareOut,
                openSourceUrl = "https://www.discogs.com",
                connectSurface = surfaceForPlatform(OAuthPlatform.Discogs),
            )
        // Copies the fields of the current snapshot. Both sync statistics are always passed as
        // null, so the shared content gets no sync counts from this tab.
        val moduleState =
            SettingsOAuthSourceTabState(
                authState = state.value.authState,
                syncState = state.value.syncState,
                tags = state.value.tags,
                username = state.value.username,
                syncFromStats = null,
                syncToStats = null,
                isLoadingTags = state.value.isLoadingTags,
                isProcessing = state.value.syncState is SyncState.Completed,
            )
        // Signing in runs syncSources and cancelling runs refreshSources; each action forwards
        // straight to the view model.
        val actions =
            SettingsOAuthSourceTabActions(
                onLogin = { viewModel.syncSources() },
                onLogout = { viewModel.disconnectDiscogs() },
                onCancel = { viewModel.refreshSources() },
                onDeleteData = { viewModel.resetSyncState() },
                onSyncNow = { viewModel.startSync() },
            )
        SettingsOAuthSourceTabContent(
            presentation = presentation,
            tabState = moduleState,
            actions = actions,
        )
    }
}
