package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable

/** Detail sheet of one combine suggestion. */
@Immutable
data class CombineDetailUiModel(
    val suggestionId: String,
    val strong: Boolean,
    val confidenceLabel: String,
    val confidenceLine: String,
    val lists: List<CombineListRowUiModel>,
    val listsHint: String?,
    val addOnlyNote: String?,
    val tracksHeading: String,
    val tracksLoading: Boolean,
    val tracks: List<CombineTrackRowUiModel>,
    val progress: CombineMatchingProgressUiModel?,
    val canCombine: Boolean,
    val combined: Boolean,
    val pickedTitle: String?,
    val settledNote: String?,
    val canUndo: Boolean,
)
