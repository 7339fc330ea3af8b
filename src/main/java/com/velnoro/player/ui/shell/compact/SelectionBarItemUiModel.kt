/*
 * Pairs a selection-bar item with its display label and enabled flag.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

@Immutable
data class SelectionBarEntry(
    val item: SelectionBarItem,
    val label: String,
    val enabled: Boolean,
)
