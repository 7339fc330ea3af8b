/*
 * Renders the music servers tab from the injected view model's state, collected as Compose state
 * so each new state recomposes the tab. The content gets that state, a timestamp and a bundle of
 * view-model callbacks. Dialogs drawn after it read the same state, and the disconnect and
 * whole-library confirmations appear only while their fields are non-null. User choices go back as
 * view-model calls, except that the connect dialogs' settings link also navigates through
 * LocalOnItemAction.
 */
package com.velnoro.app.ui.screens.sources.musicservers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import cafe.adriel.voyager.navigator.tab.Tab
import cafe.adriel.voyager.navigator.tab.TabOptions

import com.velnoro.app.ui.shell.settings.LocalOnItemAction
import com.velnoro.app.ui.shell.settings.SettingsDestination

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The per-server management surface: connect / sync now / settings / disconnect.
 */
object MusicServersSourceTab : Tab, KoinComponent {
    /**
     * Injected lazily through Koin and held by the singleton object, so every showing of this tab
     * uses the same view model.
     */
    private val viewModel: MusicServersViewModel by inject()

    override val options: TabOptions
        @Composable get() = TabOptions(
            index = 11u,
            title = "Music servers",
        )

    @Composable
    override fun Content() {
        val uiState by viewModel.uiState.collectAsState()
        val onItemAction = LocalOnItemAction.current
        // Current time, taken again whenever the page's data changes.
        val nowSeconds = remember(uiState) { now() }
        MusicServersContent(
            state = uiState,
            now = nowSeconds,
            actions = MusicServersActions(
                onConnect = viewModel::resetConnectForm, onSyncNow = viewModel::syncNow,
                onToggleSettings = viewModel::openSettingsFor,
                onOwnsLibraryChange = viewModel::setOwnsLibraryFor,
                onDisconnect = viewModel::requestDisconnect,
                onSignInAgain = viewModel::prepareConnectFor, onAddUploads = viewModel::reconnect,
            ),
        )
        MusicServerConnectDialogs(viewModel = viewModel, state = uiState) {
            // Clear the pending request, then open the music source's settings page.
            viewModel.clearPendingSignIn()
            onItemAction(SettingsDestination.MusicSource.Bandcamp)
        }
        uiState.confirmDisconnect?.let { source ->
            val label = source.host
            // The counts come from the listed server whose source matches. If none matches, a
            // default-constructed MusicServerCounts is shown instead of failing.
            val counts = uiState.servers.firstOrNull { it.source == source }?.counts
                ?: MusicServerCounts()
            MusicServerDisconnectDialog(label, counts, viewModel::removeSource, viewModel::cancelDisconnect)
        }
        // Shown while a whole-library request is pending; confirm and cancel go straight to the
        // view model.
        uiState.confirmWholeLibrary?.let { pending ->
            MusicServerWholeLibraryDialog(pending, viewModel::confirmWholeLibrary, viewModel::cancelWholeLibrary)
        }
    }
}
