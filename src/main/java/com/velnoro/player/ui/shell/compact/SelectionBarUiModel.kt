package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

/**
 * countLabel is text passed alongside selectedCount; the model does not derive one from the other.
 */
@Immutable
data class SelectionBarUiModel(
    val context: SelectionBarContext,
    val selectedCount: Int,
    val countLabel: String,
    val items: List<SelectionBarItemUiModel>,
    val moreItems: List<SelectionBarItemUiModel>,
)
