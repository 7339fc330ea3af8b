/*
 * Renders one track row of a lazy list by index, and gives the row a click action only when it
 * carries a check list id.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ItemsIndexedContent(
    private val items: List<CombineTrackRowUiModel>,
    private val onAction: (CombineCardAction) -> Unit,
) {
    @Composable
    fun itemContent(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Only rows after the first get a divider.
        val notFirst = index > 0
        CombineTrackRow(
            track = row,
            onClick =
                row.checkListId?.let { listId ->
                    remember(onAction, row, listId) { RowClickAction(onAction, row, listId) }
                },
            divider = notFirst,
        )
    }
}
