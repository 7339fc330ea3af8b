/*
 * Shows a tab whose content is the shared source settings panel for iTunes XML, driven by a view
 * model injected through Koin. The composable collects the view model's state, passes the current
 * screen state to the panel, and wires each panel action to a view model method reference.
 */
package com.velnoro.p3.ui.screens.sources.itunes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import cafe.adriel.voyager.navigator.tab.Tab
import cafe.adriel.voyager.navigator.tab.TabOptions
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.deviceSupport
import com.velnoro.app.ui.shell.settings.SettingsITunesSourceTabActions
import com.velnoro.app.ui.shell.settings.SourceSettingsPanel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** iTunes XML tab content with a Koin-backed settings view model. */
object ITunesSourceTab : Tab, KoinComponent {
    /**
     * Builds fresh options on every read during composition; index 11 sets this tab's ordering
     * among the navigator's tabs.
     */
    override val options: TabOptions
        @Composable
        get() =
            TabOptions(
                index = 11u,
                title = "iTunes",
            )

    /**
     * Koin resolves this lazily on first access, not when the object is initialized.
     */
    private val viewModel: ITunesSourceViewModel by inject()

    @Composable
    override fun Content() {
        // Recomposes the panel whenever the view model's state emits a new value.
        val uiState = viewModel.state.collectAsState()
        // The page offers connecting only when iTunes XML sources have full device support; any
        // lesser support level shows it as unsupported on this device.
        val isDesktop = SourceType.ITUNES_XML.deviceSupport() == SourceDeviceSupport.FULL

        // Both sync-now and refresh-export call resync; deviceUnsupported is simply the negation
        // of full support.
        SourceSettingsPanel(
            screen = uiState.unwrapState(),
            actions =
                SettingsITunesSourceTabActions(
                    onConnectDefault = viewModel::initialize,
                    onSyncNow = viewModel::resync,
                    onDisconnect = viewModel::refreshSourceTypes,
                    onDeleteData = viewModel::disconnectSource,
                    onChooseExport = viewModel::refreshLibraryPath,
                    onRefreshExport = viewModel::resync,
                ),
            deviceUnsupported = !isDesktop,
        )
    }

    /**
     * Reading value during composition both unwraps the plain ScreenState and subscribes this
     * composable to later changes.
     */
    private fun State<ITunesSourceViewModel.ScreenState>.unwrapState(): ITunesSourceViewModel.ScreenState = value
}
