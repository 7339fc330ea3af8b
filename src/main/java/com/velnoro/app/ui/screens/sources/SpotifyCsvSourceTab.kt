/*
 * Shows the Spotify CSV sources tab by reading state from an injected view model and passing it to
 * shared settings content, where each row action calls the view model with that row's argument.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cafe.adriel.voyager.navigator.tab.Tab
import cafe.adriel.voyager.navigator.tab.TabOptions
import com.velnoro.app.ui.shell.settings.SettingsSpotifyCsvSourceTabActions
import com.velnoro.app.ui.shell.settings.SettingsSpotifyCsvSourceTabContent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object SpotifyCsvSourceTab : Tab, KoinComponent {

    /**
     * Resolved by Koin on first use; since the tab is an object, one instance serves every
     * showing.
     */
    private val viewModel: SpotifyCsvSourceViewModel by inject()

    override val options: TabOptions
        @Composable get() = TabOptions(
            index = 10u,
            title = "Spotify(csv)"
        )

    @Composable
    override fun Content() {
        // Recomposes Content each time the view model emits a new state.
        val state by viewModel.state.collectAsState()

        SettingsSpotifyCsvSourceTabContent(
            imports = state.imports,
            // The caption line above the imports tells why the last import failed.
            hasLibrary = !state.isLoadingTags,
            libraryPath = state.errorMessage,
            isSelectingLibraryFolders = state.isPickingFile,
            actions = SettingsSpotifyCsvSourceTabActions(
                onChooseFile = { viewModel.pickCsvFile() },
                onReimport = { viewModel.importCsv(it) },
                onDetach = { viewModel.disconnect(it) },
                onDetachAndDelete = { viewModel.forgetSource(it) }
            )
        )
    }
}
