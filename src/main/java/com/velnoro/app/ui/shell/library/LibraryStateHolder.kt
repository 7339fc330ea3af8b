/*
 * Holds the library screen state in one flow that only this class's methods change.
 */
package com.velnoro.app.ui.shell.library

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LibraryStateHolder {

    private val mutableState = MutableStateFlow(LibraryState())

    val state: StateFlow<LibraryState> = mutableState.asStateFlow()

    /**
     * Picking a scope bumps the revision even when the same id is chosen again, and clears both
     * the track selection and its last-selected id.
     */
    fun selectScope(itemId: String) {
        mutableState.value = mutableState.value.copy(
            selectedScopeItemId = itemId,
            scopeSelectionRevision = mutableState.value.scopeSelectionRevision + 1L,
            selectedTrackIds = emptySet(),
            lastSelectedTrackId = null,
        )
    }

    fun selectVisualization(visualization: LibraryVisualization) {
        mutableState.value = mutableState.value.copy(visualization = visualization)
    }
}
