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
import com.velnoro.app.ui.shell.settings.TabContent
import com.velnoro.p3.ui.shell.sourcecontract.surfaceForPlatform
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Singleton tab; the view model is injected lazily from Koin on first access, so the same instance
 * serves every showing of this tab.
 */
object DiscogsSourceTab : Tab, KoinComponent {
    private val viewModel: DiscogsSourceViewModel by inject()

    override val options: TabOptions
        /**
         * Read during composition, so the options are rebuilt on each access; index 6u fixes this
         * tab's place among the tabs.
         */
        @Composable get() =
            TabOptions(
                index = 6u,
                title = "Discogs",
            )

    @Composable
    override fun Content() {
        // Collected state drives recomposition, and every field below is read from the same
        // snapshot value.
        val state = viewModel.state.collectAsState()
        val presentation =
            SettingsOAuthSourcePresentation(
                platform = SourceKind.Discogs,
                sourceType = SourceType.Discogs,
                title = "Discogs",
                connectTitle = "Connect your Discogs",
                connectDescription = "Link your Discogs account and sync your collection and wantlist with Tangle.",
                connectButtonText = "Connect Discogs",
                brandIcon = requireNotNull(SourceIcons.sourceIcon(SourceKind.Discogs, TangleSourceIconAppearance.Default)),
                externalLinkIcon = PhosphorIcons.Regular.ArrowSquareOut,
                externalLinkUrl = "https://www.discogs.com",
                surfaceTarget = OAuthPlatform.Discogs.surfaceForPlatform(),
            )
        val moduleState =
            SettingsOAuthSourceTabState(
                platform = state.value.platform,
                syncState = state.value.syncState,
                connectedTags = state.value.tags,
                isLoadingTags = state.value.isLoadingTags,
                isOffline = state.value.isOffline,
                accountName = state.value.accountName,
                errorMessage = state.value.errorMessage,
                lastSyncedAt = state.value.lastSyncedAt,
            )
        // "Connect" runs syncSources and "Manage tags" runs refreshSources; each action forwards
        // straight to the view model.
        val actions =
            SettingsOAuthSourceTabActions(
                onConnect = { viewModel.syncSources() },
                onDisconnect = { viewModel.disconnectDiscogs() },
                onManageTags = { viewModel.refreshSources() },
                onResetSync = { viewModel.resetSyncState() },
                onSync = { viewModel.startSync() },
            )
        TabContent(
            presentation = presentation,
            state = moduleState,
            actions = actions,
        )
    }
}
