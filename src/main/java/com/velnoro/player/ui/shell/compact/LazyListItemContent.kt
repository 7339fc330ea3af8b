/*
 * Builds the item lambda for a lazy list. The lambda looks up the row by item index and draws it
 * in a Box, with placement animation from ItemAnimations controlled by reduceMotion. The index
 * must be within rows, or rows[itemIndex] throws.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.velnoro.app.ui.shell.syncresolve.ItemAnimations
import com.velnoro.app.ui.shell.syncresolve.ReviewChangesListRowUiModel
import com.velnoro.app.ui.shell.syncresolve.ReviewChangesPagerPageUiModel

/** Item content that draws the row at the given index inside a top-start aligned Box. */
internal fun LazyListItemContent(
    rows: List<ReviewChangesListRowUiModel>,
    reduceMotion: Boolean,
    pageIndex: Int,
    page: ReviewChangesPagerPageUiModel,
    onAction: (SyncRowAction) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { itemIndex ->
    val row = rows[itemIndex]
    Box(
        modifier = ItemAnimations.itemPlacementModifier(this, reduceMotion),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each row receives the page index and the page's column, and its actions go straight to
        // onAction.
        CollapsibleListRow(pageIndex, page.column, row, onAction)
    }
}
