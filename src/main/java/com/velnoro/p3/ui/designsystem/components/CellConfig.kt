package com.velnoro.p3.ui.designsystem.components

import androidx.compose.runtime.Immutable

/**
 * Flags describing how a table cell is drawn; all default to false.
 */
@Immutable
data class CellConfig(
    val selected: Boolean = false,
    val hovered: Boolean = false,
    val unavailable: Boolean = false,
) {
    /**
     * The names the cell drawing reads: a selected cell is active, a hovered one emphasized and an
     * unavailable one disabled.
     */
    val isActive: Boolean get() = selected
    val isEmphasized: Boolean get() = hovered
    val isDisabled: Boolean get() = unavailable
}
