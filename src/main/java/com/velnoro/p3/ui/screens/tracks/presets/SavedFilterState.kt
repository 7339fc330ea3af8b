/*
 * States a saved filter can be in: saved, or still needing a name.
 */
package com.velnoro.p3.ui.screens.tracks.presets

sealed interface SavedFilterState {
    data object Saved : SavedFilterState
    data object NeedsName : SavedFilterState
}
