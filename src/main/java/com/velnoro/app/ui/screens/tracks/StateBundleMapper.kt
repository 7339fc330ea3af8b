/*
 * Packs a saved filter, a search query and a scope into a CombinedSelectionState, and takes the
 * source name, child key and playlist tag from the scope itself.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.SavedFilter

class StateBundleMapper {
    suspend fun map(
        savedFilter: SavedFilter?,
        searchQuery: String,
        item: TrackScope
    ): CombinedSelectionState = CombinedSelectionState(
        currentFilter = savedFilter,
        searchQuery = searchQuery,
        selectedScope = item,
        selectedSourceName = item.sourceNameOf(),
        selectedSourceChildKey = item.childKeyOf(),
        selectedPlaylistTag = item.playlistTagOf()
    )
}
