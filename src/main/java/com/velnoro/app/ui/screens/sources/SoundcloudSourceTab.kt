/*
 * Shows the SoundCloud tab by filling a shared OAuth source settings layout with fixed SoundCloud
 * text, icons and a link, plus the live state of an injected view model. Koin resolves the view
 * model the first time the object uses it. Content collects the view model's state flow, so each
 * new value recomposes the tab. All five user actions are lambdas that call back into that same
 * view model.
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
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourcePresentation
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourceTabActions
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourceTabContent
import com.velnoro.app.ui.shell.settings.SettingsOAuthSourceTabState
import com.velnoro.p3.ui.shell.sourcecontract.surfaceForPlatform
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcons
import com.velnoro.p3.platform.auth.OAuthPlatform
import com.velnoro.p3.platform.sync.SyncState
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * As a Kotlin object there is a single instance, so one lazily injected view model serves every
 * composition of this tab.
 */
internal object SoundcloudSourceTab : Tab, KoinComponent {
    private val account: SoundcloudSourceViewModel by inject()

    /**
     * Because the getter is composable, the options are rebuilt on each read rather than stored;
     * the index and the title are constants.
     */
    override val options: TabOptions
        @Composable
        get() = TabOptions(index = 5u, title = "SoundCloud")

    @Composable
    override fun Content() {
        // collectAsState keeps the subscription open while Content stays in composition, and each
        // new state value triggers a recomposition that reads it.
        val state by account.state.collectAsState()
        // requireNotNull makes composition throw if the icon set returns no branded SoundCloud
        // icon; otherwise the layout would show the connect screen without an icon.
        val presentation = SettingsOAuthSourcePresentation(
            sourceKind = SourceKind.Soundcloud,
            sourceType = SourceType.Soundcloud,
            platformName = "SoundCloud",
            connectTitle = "Connect your SoundCloud",
            connectSubtitle = "Link your SoundCloud account and sync likes, reposts, and playlists with Tangle.",
            connectButtonText = "Connect SoundCloud",
            connectSourceIcon = requireNotNull(
                TangleSourceIcons.sourceIcon(
                    source = SourceKind.Soundcloud,
                    appearance = TangleSourceIconAppearance.Branded,
                ),
            ),
            connectButtonIcon = PhosphorIcons.Regular.ArrowSquareOut,
            openSourceUrl = "https://soundcloud.com",
            connectSurface = surfaceForPlatform(OAuthPlatform.Soundcloud),
        )
        // Tab state and actions are rebuilt on every recomposition, so the shared layout always
        // receives the latest collected snapshot.
        SettingsOAuthSourceTabContent(
            presentation = presentation,
            tabState = SettingsOAuthSourceTabState(
                authState = state.authState,
                syncState = state.syncState,
                tags = state.tags,
                username = state.username,
                syncFromStats = state.localFile,
                syncToStats = state.remoteFile,
                isLoadingTags = state.isLoadingTags,
                isProcessing = state.syncState is SyncState.Completed,
            ),
            actions = SettingsOAuthSourceTabActions(
                onLogin = { account.connectSoundcloud() },
                onLogout = { account.addSoundcloudSource() },
                onCancel = { account.cancelSoundcloudAuth() },
                onDeleteData = { account.removeSoundcloudSource() },
                onSyncNow = { account.startSyncForSources() },
            ),
        )
    }
}
