package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable

/** One match card of the Combine view, with its member [lists]. */
@Immutable
data class CombineMatchCardUiModel(
    val id: String,
    val strong: Boolean,
    val confidenceLabel: String,
    val reason: String,
    val lists: List<CombineListRowUiModel>,
    val settledNote: String? = null,
    val settledLabel: String? = null,
    val canUndo: Boolean = false,
    val combined: Boolean = false,
)
