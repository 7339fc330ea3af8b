package com.velnoro.p3.ui.designsystem.components

import androidx.compose.runtime.Immutable

/**
 * Flags describing how a table cell is drawn; all default to false.
 */
@Immutable
data class TangleTableCellState(
    val selected: Boolean = false,
    val hovered: Boolean = false,
    val unavailable: Boolean = false,
)
