/*
 * Immutable UI data for one sort option: id, label, current direction, direction labels and
 * whether descending comes first.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.runtime.Immutable

@Immutable
data class CompactSortOptionUiModel(
    val id: String,
    val label: String,
    val direction: CompactSortDirection,
    val ascendingLabel: String = "A to Z",
    val descendingLabel: String = "Z to A",
    val descendingFirst: Boolean = false,
)
