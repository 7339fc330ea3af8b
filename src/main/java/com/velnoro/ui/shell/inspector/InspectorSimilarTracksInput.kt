package com.velnoro.ui.shell.inspector

import com.velnoro.p3.domain.core.Track2
import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot

/** What the similar tracks' rows play through: the table's playback ([table]) and a row's play or pause ([onEvent]). */
class InspectorSimilarTracksInput(
    val table: LibraryPlaybackSnapshot,
    val onEvent: (Track2) -> Unit,
)
