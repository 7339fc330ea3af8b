/*
 * Reloads the saved-filter state through the track-list service looked up from
 * AppContainer.locator. Only when that state is Saved does it mark the editor's filters saved,
 * refresh saved filters and run onDone.
 */
package com.velnoro.app

import com.velnoro.p3.ui.screens.tracks.presets.SavedFilterState
import kotlinx.coroutines.CoroutineScope

private class RefreshTracksCoroutine(
    private val onDone: () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val viewModel = AppContainer.locator.services().trackList()
        val result = viewModel.loadSavedFilterState()
        // Any other result leaves the filter state untouched and never calls onDone.
        if (result == SavedFilterState.Saved) {
            AppContainer.locator.services().filterState().markCurrentFiltersSaved()
            viewModel.refreshSavedFilters()
            onDone()
        }
    }
}
