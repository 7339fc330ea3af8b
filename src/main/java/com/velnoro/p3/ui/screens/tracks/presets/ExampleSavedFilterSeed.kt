package com.velnoro.p3.ui.screens.tracks.presets

import com.velnoro.p3.domain.core.TrackAttributePresence
import com.velnoro.p3.domain.filtering.BundledPresetIds
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload

/**
 * Bundled example filter; requiresData decides from track attribute presence whether this example
 * applies.
 */
internal data class SavedFilterSeed(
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

    /** The name it is saved under: its id's words, "example-long-and-slow" as "Long and slow". */
    val name: String
        get() = id.removePrefix("example-").replace('-', ' ').replaceFirstChar { it.uppercase() }
}
