package com.velnoro.app.ui.screens.tracks.playlist

/**
 * When canReorder is false, disabledReason carries the first check that failed; eligibilityFor
 * leaves assignment drag at its default of true.
 */
internal data class PlaylistReorderEligibility(
    val canReorder: Boolean,
    val disabledReason: PlaylistReorderDisabledReason?,
    val assignmentDragAvailable: Boolean = true,
)
