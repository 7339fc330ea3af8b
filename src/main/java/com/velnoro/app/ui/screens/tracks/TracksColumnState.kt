package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.p3.domain.core.TrackAttributePresence
import com.velnoro.p3.domain.sort.SortState

/**
 * Column presentation state.
 *
 * Bundles sort state, column specs and attribute presence for the tracks list.
 */
data class TracksColumnState(
    val sortState: SortState = SortState(),
    val columnSpecs: List<ColumnSpec> = emptyList(),
    val trackAttributePresence: TrackAttributePresence =
        TrackAttributePresence(
            hasKey = false,
            hasColor = false,
            hasStarRating = false,
            hasBpm = false,
        ),
)
