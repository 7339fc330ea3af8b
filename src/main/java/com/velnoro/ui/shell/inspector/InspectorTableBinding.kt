/*
 * Pairs a library playback snapshot with a callback that receives a Track2.
 */
package com.velnoro.ui.shell.inspector

import com.velnoro.p3.domain.core.Track2
import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot

internal class InspectorTableBinding(
    val table: LibraryPlaybackSnapshot,
    val onEvent: (Track2) -> Unit,
)
