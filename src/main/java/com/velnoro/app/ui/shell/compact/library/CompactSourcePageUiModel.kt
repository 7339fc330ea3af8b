/*
 * Carries what one compact source page shows: header texts, the displayed rows, a separate row
 * list used for searching, and optional actions, all-tracks row and inspector state.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.runtime.Immutable
import com.velnoro.ui.shell.compact.select.CompactSelectRowUiModel
import com.velnoro.ui.shell.compact.select.CompactListInspectorState

/**
 * Immutable promises Compose that instances never change. rowsLabel defaults to "Playlists", and
 * the last three fields default to null.
 */
@Immutable
data class CompactSourcePageUiModel(
    val title: String,
    val subtitle: String?,
    val sourceName: String,
    val rowsLabel: String = "Playlists",
    val rows: List<CompactLibraryRowUiModel>,
    val searchableRows: List<CompactLibraryRowUiModel>,
    val actions: CompactSelectRowUiModel? = null,
    val allTracks: CompactLibraryRowUiModel? = null,
    val inspector: CompactListInspectorState? = null,
)
