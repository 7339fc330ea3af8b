package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable

/** Sheet for picking a track match candidate. */
@Immutable
data class TrackPickSheetUiModel(
    val title: String,
    val subtitle: String,
    val query: String,
    val placeholder: String,
    val hint: String,
    val message: String?,
    val rows: List<TrackPickRowUiModel>,
)
