/*
 * Turns a stream of selected track ids into a one-way flag. The first non-empty set flips selected
 * to true, and later empty sets reset only the internal bookkeeping, never the flag.
 */
package com.velnoro.p3.ui.screens.tracks.sidebar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Raises [selected] once the selected track set becomes non-empty; it is never lowered again.
 */
class TrackSelectionState(selectedTrackIds: StateFlow<Set<Long>>, scope: CoroutineScope) {
    private val mutableSelected = MutableStateFlow(false)
    val selected: StateFlow<Boolean> = mutableSelected.asStateFlow()

    private var autoSelected = false
    private var latched = false

    init {
        // Collection runs until scope is cancelled. Emissions {}, {5}, {}, {7} leave selected
        // false, true, true, true.
        scope.launch {
            selectedTrackIds.collect { ids ->
                if (ids.isNotEmpty() && !mutableSelected.value) {
                    if (!autoSelected) {
                        latched = true
                        mutableSelected.value = true
                    }
                }
                if (ids.isEmpty()) {
                    autoSelected = false
                    latched = false
                }
            }
        }
    }
}
