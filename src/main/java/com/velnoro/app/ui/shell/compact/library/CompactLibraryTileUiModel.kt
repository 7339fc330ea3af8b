package com.velnoro.app.ui.shell.compact.library

import androidx.compose.runtime.Immutable

/** One square grid tile: art + two-line label. */
@Immutable
data class CompactLibraryTileUiModel(
    val itemId: String,
    val title: String,
    /** Count label; null omits the line. */
    val countLabel: String?,
    /** Plural noun for the count. */
    val countNoun: String,
    /** toSave badge overlay (null when there is none). */
    val toSaveCount: Int? = null,
    val isSyncing: Boolean = false,
    val isRestoring: Boolean = false,
)
