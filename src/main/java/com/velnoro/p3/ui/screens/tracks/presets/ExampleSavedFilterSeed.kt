package com.velnoro.p3.ui.screens.tracks.presets

import com.velnoro.p3.domain.core.TrackAttributePresence
import com.velnoro.p3.domain.filtering.BundledPresetIds
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload

/**
 * Bundled example filter; requiresData decides from track attribute presence whether this example
 * applies.
 */
private data class ExampleSavedFilterSeed(
    val id: String,
    val iconKey: String,
    val payload: SavedUiFilterPayload,
    val requiresData: (TrackAttributePresence) -> Boolean,
    val isSourceExample: Boolean = false,
) {
    /**
     * Computed on each read from the id, so it always matches the id's bundled icon.
     */
    val iconResource: String
        get() = BundledPresetIds.iconResource(id)
}
