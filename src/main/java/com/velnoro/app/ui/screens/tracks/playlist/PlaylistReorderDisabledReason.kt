package com.velnoro.app.ui.screens.tracks.playlist

/** Why a list's rows can't be dragged into another order here. */
internal enum class PlaylistReorderDisabledReason {
    OutsidePlaylistScope,
    UnsupportedByList,
    SortedByAnotherColumn,
    SearchActive,
    AdditionalFilters,
}
