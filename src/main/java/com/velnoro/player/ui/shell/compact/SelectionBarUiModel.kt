package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

/**
 * label is text passed alongside selectedCount; the model does not derive one from the other.
 */
@Immutable
data class SelectionBarState(
    val context: SelectionBarContext,
    val selectedCount: Int,
    val label: String,
    val primaryItems: List<SelectionBarEntry>,
    val moreItems: List<SelectionBarEntry>,
)
