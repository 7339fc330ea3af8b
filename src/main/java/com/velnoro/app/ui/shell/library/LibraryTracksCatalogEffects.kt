/*
 * Keeps the library track list and its top cards in step with the sidebar by watching the view
 * model's tag catalog. One helper exposes the saved-filter ids as Compose state. The effects
 * composable derives a tag lookup and the source file name, then runs two independent effects. One
 * applies the sidebar selection, restores the track selection and records what it applied. The
 * other reloads the top-card holder whenever the source, sidebar or catalog inputs change.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.shell.sidebar.SidebarState
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Composable
fun rememberKnownSavedFilterIds(viewModel: TrackListViewModel): Set<String> {
    // Read synchronously so the first composition sees the current ids instead of an empty set.
    val initialIds: Set<String> = remember(viewModel) {
        viewModel.tagListState.value.savedFilters.mapTo(LinkedHashSet<String>()) { it.id }
    }
    // Remembered per view model so collection is not restarted on recomposition;
    // distinctUntilChanged compares sets, so reordering the same ids emits nothing.
    val filterIdsFlow = remember(viewModel) {
        viewModel.tagListState
            .map { state -> state.savedFilters.mapTo(LinkedHashSet<String>()) { it.id } }
            .distinctUntilChanged()
    }
    val knownFilterIds by filterIdsFlow.collectAsState(initialIds)
    return knownFilterIds
}

@Composable
fun LibraryTracksCatalogEffects(
    viewModel: TrackListViewModel,
    holder: LibraryTopCardsStateHolder,
    sourceKey: String,
    sidebarState: SidebarState,
    selectionId: Long,
) {
    val catalog by viewModel.tagListState.collectAsState()
    // Starting at null and -1 makes the first run always count as a change, since sourceKey is
    // never null.
    var lastSourceKey by remember { mutableStateOf<String?>(null) }
    var lastFileName by remember { mutableStateOf<String?>(null) }
    var lastSelectionId by remember { mutableStateOf(-1L) }
    val allTags = catalog.allTags
    // Rebuilt only when the tag list changes; tags sharing a key keep the last one.
    val tagsByKey = remember(allTags) {
        catalog.allTags.associateBy { TagKeys.keyOf(it) }
    }
    val savedFilters = catalog.savedFilters
    val knownFilterIds = remember(savedFilters) {
        catalog.savedFilters.mapTo(LinkedHashSet<String>()) { it.id }
    }
    val sourceInfos = catalog.sourceInfos
    val sourceFileName: String? = remember(sourceKey, sidebarState, sourceInfos) {
        resolveFileSourceChild(sourceKey, sidebarState, catalog.sourceInfos)
    }
    // Restores the selection only after the source, its file name or the requested selection changed
    // and the sidebar selection could be applied.
    LaunchedEffect(sourceKey, tagsByKey, catalog.savedFilters, catalog.sourceInfos, sourceFileName, sidebarState, selectionId) {
        // A null file name never counts as a change.
        if (sourceKey != lastSourceKey || (sourceFileName != null && sourceFileName != lastFileName) || selectionId != lastSelectionId) {
            // On false, nothing is recorded, so the next key change, such as the catalog arriving,
            // retries.
            if (handleSidebarSelection(sourceKey, sidebarState, tagsByKey, catalog.sourceInfos, viewModel, knownFilterIds)) {
                viewModel.restoreSelection(selectionId)
                lastSourceKey = sourceKey
                lastFileName = sourceFileName
                lastSelectionId = selectionId
            }
        }
    }
    // Runs separately from the effect above and ignores whether the sidebar selection was applied.
    LaunchedEffect(sourceKey, sidebarState, catalog.sourceInfos, catalog.contextPendingChanges, catalog.allTags) {
        holder.loadSelection(sourceKey, sidebarState, catalog.sourceInfos, catalog.contextPendingChanges, catalog.allTags)
    }
}
