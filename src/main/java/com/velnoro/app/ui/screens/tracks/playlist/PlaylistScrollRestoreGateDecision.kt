package com.velnoro.app.ui.screens.tracks.playlist

/** Whether the scroll position can be restored after a reorder now, or what it waits for. */
enum class PlaylistScrollRestoreGateDecision {
    NoAnchor,
    RefreshLoading,
    AwaitingGeneration,
    Dragging,
    ScrollInProgress,
    Proceed,
}
